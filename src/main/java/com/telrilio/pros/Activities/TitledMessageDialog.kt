/*
 * Configures an alert with the given title, a padded text showing the given message, and an Ok
 * button whose handler does nothing.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

internal class TitledMessageDialog(private val title: String, private val message: String) : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        configure(alert)
    }

    fun configure(alert: AlertBuilder<DialogInterface>) {
        with(alert) {
            // Qualified this picks the constructor value; a bare title inside with(alert) would be
            // the builder's own property.
            this.title = this@TitledMessageDialog.title
            customView {
                verticalLayout {
                    padding = dip(24)
                    textView {
                        text = this@TitledMessageDialog.message
                    }
                    // Resolves to the alert builder, not the layout, so this adds a dialog button.
                    negativeButton("Ok", DismissDialogListener)
                }
            }
        }
    }
}
