/*
 * Dialog callback that ignores its dialog and refreshes the owning MoveDialogBuilder's activity
 * through refreshMain.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface

internal class DialogDismissHandler(private val parent: MoveDialogBuilder) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
       parent.activity.refreshMain()

    }

}
