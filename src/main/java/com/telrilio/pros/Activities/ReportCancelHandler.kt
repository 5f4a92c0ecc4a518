package com.telrilio.pros.Activities

import android.content.DialogInterface

/**
 * The report menu is cancelled: a web report still being made is not opened.
 */
class ReportCancelHandler(private val parent: ReportDialogBuilder) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) = MainActivity.clearMenu(parent.activity)
}
