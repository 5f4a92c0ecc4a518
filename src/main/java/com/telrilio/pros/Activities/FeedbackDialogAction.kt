/*
 * Configures the support message alert. It sets a fixed title and installs FeedbackDialogBuilder,
 * which builds the message form and buttons on the same builder.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

internal class FeedbackDialogAction(val settings : UserSettings) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.title = "Viesti tekniselle tuelle"
        builder.customView(FeedbackDialogBuilder(this, builder))
    }

}
