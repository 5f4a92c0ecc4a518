/*
 * Singleton dialog callback with an empty body, used for the feedback dialog's cancel.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface

internal object NoOpDialogListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {

    }

}
