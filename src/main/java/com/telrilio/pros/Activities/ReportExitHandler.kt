/*
 * Dialog callback that finishes the parent builder's activity, whatever dialog triggered it.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface

internal class ReportExitHandler(private val parent: ConfirmMissingDialogBuilder) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        parent.activity.finish()
    }
}
