package com.telrilio.pros.Activities.dialogs

import android.content.DialogInterface
import com.telrilio.pros.utils.AppLogger
import h.b.a.ya

/**
 * Adds an OK button that reverts the pending delete through the owner and logs it as missing
 * authority.
 */
internal class DeleteDialogConfig(private val owner: SelectionListener) : Function1<ya<DialogInterface>, Unit> {
  override fun invoke(builder: ya<DialogInterface>) {
    builder.a(android.R.string.ok) { _ ->
      AppLogger.info("Reverted delete by missing authority")
      owner.revertDelete()
    }
  }
}
