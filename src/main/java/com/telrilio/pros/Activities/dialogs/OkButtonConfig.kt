package com.telrilio.pros.Activities.dialogs

import android.content.DialogInterface
import h.b.a.ya

/**
 * Adds an OK button whose click runs NoOpDialogClick.
 */
internal object OkButtonConfig : Function1<ya<DialogInterface>, Unit> {
  override fun invoke(builder: ya<DialogInterface>) {
    builder.a(android.R.string.ok, NoOpDialogClick)
  }
}
