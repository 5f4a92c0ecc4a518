package com.telrilio.pros.Activities

import android.content.DialogInterface
import h.b.a.ya

/**
 * Configurator for the "confirm move to other project" dialog.
 * Sets the title, message, Move button and cancel.
 */
internal class MoveDialogBuilder(val activity: MainActivity) : Function1<ya<out DialogInterface>, Unit> {
    override fun invoke(alert: ya<out DialogInterface>) {
        alert.setTitle("Siirrä toiseen projektiin")
        alert.a("Vahvista siirto toiseen projektiin/raporttiin")
        // The confirm handler receives this builder, whose only state is the public activity.
        alert.b("Siirrä", DialogDismissHandler(this))
        alert.a("Peru", NoOpCancelListener)
    }
}
