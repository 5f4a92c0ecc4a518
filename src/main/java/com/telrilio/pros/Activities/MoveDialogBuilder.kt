package com.telrilio.pros.Activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

/**
 * Configurator for the "confirm move to other project" dialog.
 * Sets the title, message, Move button and cancel.
 */
internal class MoveDialogBuilder(val activity: MainActivity) : Function1<AlertBuilder<out DialogInterface>, Unit> {
    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.title = "Siirrä toiseen projektiin"
        alert.message = ("Vahvista siirto toiseen projektiin/raporttiin")
        // The confirm handler receives this builder, whose only state is the public activity.
        alert.positiveButton("Siirrä", DialogDismissHandler(this))
        alert.negativeButton("Peru", NoOpCancelListener)
    }
}
