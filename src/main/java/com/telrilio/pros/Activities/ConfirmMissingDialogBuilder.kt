/*
 * Configures an Anko alert for the register screen: sets the confirm-missing title, an OK button
 * handled by ReportConfirmHandler and an exit button handled by ReportExitHandler, each given this
 * builder.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface
import com.telrilio.pros.sanelin.R
import org.jetbrains.anko.AlertBuilder

internal class ConfirmMissingDialogBuilder(val activity: RegisterActivity) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        configureAlert(alert)
    }

    private fun configureAlert (alert: AlertBuilder<out DialogInterface>) {
        alert.title = activity.getString(R.string.alert_title_confirm_missing)
        alert.positiveButton(R.string.ok, ReportConfirmHandler(this))
        alert.negativeButton(R.string.exit, ReportExitHandler(this))
    }
}
