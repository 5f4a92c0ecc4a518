package com.telrilio.pros.Activities

import android.content.Context
import android.view.View
import android.view.ViewManager
import android.widget.TextView
import h.b.a.db
import h.b.a.ya

/**
 * Shows a notice while the browser starts.
 */
internal class BrowserWaitDialogBuilder(val parent: WebLinkDialogBuilder, val builder: ya<*>) : (ViewManager) -> Unit {


    override fun invoke(manager: ViewManager) {
        val viewManager = manager
        // Vertical layout with the waiting notice
        val layoutFactory: (Context) -> db = h.b.a.d_2.d.a()
        val internals = h.b.a.a.a_2.a
        val view: View = layoutFactory(internals.a(internals.a(viewManager), 0))
        val layout = view as db
        val padding = h.b.a.Ta.a(layout.context, 24)
        layout.setPadding(padding, padding, padding, padding)

        val textFactory: (Context) -> TextView = h.b.a.da.Y_2.e()
        val notice = textFactory(internals.a(internals.a(layout), 0))
        notice.text = "Odota selaimen käynnistymistä"
        internals.a(layout, notice)
        // "OK" does nothing extra.
        builder.b("OK", NoOpBrowserDialogListener)
        // The second button stores "do not notify" for this URL through
        // BrowserDialogDismissListener.
        builder.a("Älä huomauta", BrowserDialogDismissListener(this))

        internals.a(viewManager, view)
    }

}
