/*
 * A dialog click callback with an empty body, used by OkButtonConfig.
 */
package com.telrilio.pros.Activities.dialogs

import android.content.DialogInterface

internal object NoOpDialogClick : Function1<DialogInterface, Unit> {
  override fun invoke(dialog: DialogInterface) {}
}
