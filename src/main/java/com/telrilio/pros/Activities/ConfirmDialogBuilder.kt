package com.telrilio.pros.Activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

/**
 * Builds a dialog with the given title; its content is built by MessageDialogContent.
 */
class ConfirmDialogBuilder(val title: String, val message: String) {
    /**
     * Sets the title of the dialog and adds its content.
     *
     * @param receiver the dialog builder to fill in.
     */
    fun buildDialog(receiver: AlertBuilder<DialogInterface>) {
        with(receiver) {
            title = this@ConfirmDialogBuilder.title
            // MessageDialogContent receives a TitledMessageDialogBuilder, whose title and message are public
            // vals, and the receiver itself.
            receiver.customView(MessageDialogContent(TitledMessageDialogBuilder(this@ConfirmDialogBuilder.title, this@ConfirmDialogBuilder.message), receiver))
        }
    }
}
