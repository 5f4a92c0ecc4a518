package com.telrilio.pros.Activities

import android.content.DialogInterface
import app.sync.ProsObj
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

/**
 * Sets up the "Muutokset" (changes) dialog
 */
internal class ChangesDialogConfigurer(
    val parent: ObservationHistoryFormatter,
    val settings: ProsObj
) {

    /**
     * Sets the dialog title and hands the dialog content to ItemDialogBuilder
     */
    fun configureDialog(dialog: AlertBuilder<out DialogInterface>) {
        dialog.title = "Muutokset"
        // The title is set before the builder is attached. The builder gets this configurer and
        // the same dialog.
        dialog.customView(ItemDialogBuilder(parent, settings, dialog))
    }

}
