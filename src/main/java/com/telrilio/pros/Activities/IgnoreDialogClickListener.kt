/*
 * No-op dialog button handler, passed as the cancel action of the image chooser dialog.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface

internal object IgnoreDialogClickListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // ignore button click
    }

}
