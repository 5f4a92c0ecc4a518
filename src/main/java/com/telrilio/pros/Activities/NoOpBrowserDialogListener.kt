/*
 * Singleton dialog callback with an empty body, used for the browser dialog's OK.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface

internal object NoOpBrowserDialogListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {

    }

}
