/*
 * Adds an OK button with a do-nothing click listener to any alert builder passed to it.
 */
package com.telrilio.pros.Activities.dialogs

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object OkButtonDialog : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.positiveButton(android.R.string.ok, NoOpDialogListener)
    }
}
