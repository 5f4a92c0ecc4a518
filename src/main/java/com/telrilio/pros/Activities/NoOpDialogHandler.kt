package com.telrilio.pros.Activities

import android.content.DialogInterface

/**
 * Handler that does nothing; used for the cancel button of the new project dialog.
 */
internal object NoOpDialogHandler : Function1<DialogInterface, Unit> {
    /**
     * Empty body: cancelling causes no project change.
     */
    override fun invoke(dialog: DialogInterface) { }
}
