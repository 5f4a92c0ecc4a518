/*
 * Sets up an alert with a title, a padded message and two buttons: the positive button runs the
 * given action and the negative button does nothing more.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

internal class OkCancelDialogBuilder(val title: String, val message: String, val action:()->Unit) {
    fun buildOkCancelDialog(builder: AlertBuilder<DialogInterface>) {
        builder.apply {
            this.title = this@OkCancelDialogBuilder.title

            customView {
                verticalLayout {
                    padding = dip(24)
                    textView(this@OkCancelDialogBuilder.message)

                    // The action runs only from this button.
                    positiveButton("Ok") {
                        action()
                    }

                    // Goes through NoOpClickListener, so closing the dialog is the only effect.
                    negativeButton("Peru") {
                        NoOpClickListener.ignoreClick(it)
                    }
                }
            }
        }
    }
}
