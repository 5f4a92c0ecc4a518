/*
 * Stateless dialog button handler whose invoke does nothing when clicked.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface

internal object CloseDialogClickListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // ignore button click
    }

}
