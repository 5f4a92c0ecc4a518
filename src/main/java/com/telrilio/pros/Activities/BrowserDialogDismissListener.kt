/*
 * Negative-button handler that calls doNotNotif on the web link dialog's settings with that
 * dialog's URL.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface

internal class BrowserDialogDismissListener(val parent: BrowserWaitDialogBuilder) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        parent.parent.settings.doNotNotif(parent.parent.url)
    }

}
