package com.telrilio.pros.Activities

import android.content.DialogInterface
import com.telrilio.pros.sanelin.R
import h.b.a.ya

internal class ConfirmMissingDialogBuilder(private val activity: RegisterActivity) : (ya<out DialogInterface>) -> Unit {

    override fun invoke(alert: ya<out DialogInterface>) {
        configureAlert(alert)
    }

    private fun configureAlert (alert: ya<out DialogInterface>) {
        // The title comes from the activity's resources, so the builder needs a live
        // RegisterActivity.
        val title = activity.getString(R.string.alert_title_confirm_missing)
        alert.setTitle(title)
        alert.a(R.string.ok, ReportConfirmHandler(this))
        alert.b(R.string.exit, ReportExitHandler(this))
    }
}
