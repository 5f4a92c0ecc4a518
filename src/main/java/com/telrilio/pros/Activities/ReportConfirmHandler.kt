/*
 * Dialog callback that calls askPermissions(true) on the parent builder's activity.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface

internal class ReportConfirmHandler(private val parent: ConfirmMissingDialogBuilder) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        parent.activity.askPermissions(true)
    }
}
