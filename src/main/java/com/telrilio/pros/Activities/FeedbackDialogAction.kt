package com.telrilio.pros.Activities

import android.content.DialogInterface
import h.b.a.ya

/**
 * Titles the support-message dialog and adds the feedback content.
 */
internal class FeedbackDialogAction(val settings : UserSettings) : (ya<out DialogInterface>) -> Unit {
    override fun invoke(builder: ya<out DialogInterface>) {
        val dlg = builder
        dlg.title = "Viesti tekniselle tuelle"
        h.b.a.za.a(dlg, FeedbackDialogBuilder(this, dlg))
    }

}
