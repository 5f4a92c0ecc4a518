package com.telrilio.pros.Activities.dialogs

import android.content.DialogInterface

/**
 * Shared do-nothing listener. An alert dialog closes on button click anyway.
 */
object NoOpDialogListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // Nothing to do on click
    }
}
