package com.telrilio.pros.Activities

import android.content.DialogInterface
import app.sync.ProsObj
import h.b.a.ya
import h.b.a.za

/**
 * Sets up the "Muutokset" (changes) dialog
 */
class ChangesDialogConfigurer(
    val parent: ObservationHistoryFormatter,
    val settings: ProsObj
) {

    /**
     * Sets the dialog title and hands the dialog content to ItemDialogBuilder
     */
    fun configureDialog(dialog: ya<out DialogInterface>) {
        dialog.setTitle("Muutokset")
        // The title is set before the builder is attached. The builder gets this configurer and
        // the same dialog.
        za.a(dialog, ItemDialogBuilder(this, dialog))
    }

}
