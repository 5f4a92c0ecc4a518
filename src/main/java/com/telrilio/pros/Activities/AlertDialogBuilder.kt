/*
 * Configures an Anko alert builder with a fixed title, one padded message text spanning the full
 * width, and a yes button whose handler is empty.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.yesButton

/**
 * Implementing the function type lets an instance be passed wherever Anko expects an alert
 * configuration lambda; invoke only forwards to configure.
 */
internal class AlertDialogBuilder(private val title: String, private val message: String) : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        configure(alert)
    }

    fun configure(alert: AlertBuilder<DialogInterface>) {
        with(alert) {
            // The qualified this is needed because inside with(alert) a bare title means the
            // builder's own property, which would assign it to itself.
            this.title = this@AlertDialogBuilder.title
            customView {
                verticalLayout {
                    padding = dip(30)
                    textView {
                        text = this@AlertDialogBuilder.message
                    }.lparams(width = matchParent)
                }
            }
            // The empty block adds no action beyond the button press itself.
            yesButton {  }
        }
    }
}
