/*
 * Does nothing; used where a button should only close the dialog.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface

object NoOpClickListener {
    fun ignoreClick(dlg: DialogInterface) {
        /* no-op */
    }
}
