/*
 * A singleton dialog callback that ignores the dialog it gets, for places that need a listener but
 * no action.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface

internal object EmptyDialogListener : (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {
        onDialogClicked(dialog)
    }

    // Intentionally does nothing
    private fun onDialogClicked(dialog: DialogInterface) {

    }
}
