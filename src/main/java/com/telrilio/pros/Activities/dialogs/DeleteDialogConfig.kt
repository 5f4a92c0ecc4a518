/*
 * Adds an OK button to an alert builder. Pressing it logs the event and calls the owner's
 * revertDelete, which undoes the pending delete.
 */
package com.telrilio.pros.Activities.dialogs

import android.content.DialogInterface
import com.telrilio.pros.utils.AppLogger
import org.jetbrains.anko.AlertBuilder

internal class DeleteDialogConfig(private val owner: SelectionListener) : Function1<AlertBuilder<DialogInterface>, Unit> {
  override fun invoke(builder: AlertBuilder<DialogInterface>) {
    builder.positiveButton(android.R.string.ok) { _ ->
      AppLogger.info("Reverted delete by missing authority")
      owner.revertDelete()
    }
  }
}
