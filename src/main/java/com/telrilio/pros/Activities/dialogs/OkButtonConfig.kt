/*
 * Gives an alert builder a single OK button whose click handler, NoOpDialogClick, does nothing.
 */
package com.telrilio.pros.Activities.dialogs

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal object OkButtonConfig : Function1<AlertBuilder<DialogInterface>, Unit> {
  override fun invoke(builder: AlertBuilder<DialogInterface>) {
    builder.positiveButton(android.R.string.ok, NoOpDialogClick)
  }
}
