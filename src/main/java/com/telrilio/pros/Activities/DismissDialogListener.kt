package com.telrilio.pros.Activities

import android.content.DialogInterface

/**
 * Stateless no-op; pressing the button closes the dialog by itself.
 */
internal object DismissDialogListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // just close dialog from button click
    }

}
