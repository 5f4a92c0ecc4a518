package com.telrilio.pros.Activities

import android.content.DialogInterface

/**
 * Handler for the single OK button on the one-button project message dialog.
 * Invokes the action of the [TitledDialogBuilder] behind [ProjectMessageDialogContent.parent].
 */
internal class ProjectDialogOkHandler(private val parent: ProjectMessageDialogContent) : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
        // Runs the TitledDialogBuilder's action on each Ok press; dialog is unused.
        parent.parent.action()
    }
}
