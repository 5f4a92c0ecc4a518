/*
 * Builds a dialog body as a padded vertical layout holding the parent config's message, and adds
 * an ok button to the given alert builder. Clicking ok calls the activity's finishFromDialog only
 * when the config is cancellable; otherwise the click has no further effect.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface
import android.view.ViewManager
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.dip
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

internal class ValueDialogView(private val parent: TitleResDialogConfig, private val dialog: AlertBuilder<DialogInterface>) : (ViewManager) -> Unit {

    override fun invoke(receiver: ViewManager) {
        buildView(receiver)
    }

    fun buildView(receiver: ViewManager) {
        with(receiver) {
            verticalLayout {
                padding = dip(30)
                textView(this@ValueDialogView.parent.message)
                // Called on the captured builder rather than the layout, so the button goes on the
                // dialog, not into the view tree.
                dialog.negativeButton("ok") {
                    if (this@ValueDialogView.parent.cancellable) {
                        this@ValueDialogView.parent.activity.finishFromDialog()
                    }
                }
            }
        }
    }

}
