/*
 * Fills an Anko alert builder with a title, a padded message and two or three buttons, and each
 * button reports its FragmentObs.Choice through the onResult callback. The caller creates and
 * shows the dialog, so buildConfirmDialog only sets it up and must run inside the builder's setup.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

internal class ChoiceDialogBuilder(val title: String, val message: String, val positiveLabel: String, val onResult: (FragmentObs.Choice) -> Unit, val negativeLabel: String, val neutralLabel: String) {
    fun buildConfirmDialog(builder: AlertBuilder<DialogInterface>) {
        builder.apply {
            this.title = this@ChoiceDialogBuilder.title

            customView {
                verticalLayout {
                    padding = dip(24)
                    textView(this@ChoiceDialogBuilder.message)

                    // Each button passes its own Choice value, so onResult can tell which button
                    // closed the dialog.
                    positiveButton(positiveLabel) {
                        onResult(FragmentObs.Choice.positive)
                    }

                    negativeButton(negativeLabel) {
                        onResult(FragmentObs.Choice.negative)
                    }

                    // Neutral button only when a label is given
                    if (neutralLabel != "") {
                        neutralPressed(neutralLabel) {
                            onResult(FragmentObs.Choice.neutral)
                        }
                    }
                }
            }
        }
    }
}
