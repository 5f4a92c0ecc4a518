package com.telrilio.pros.Activities

import android.content.Context
import android.view.View
import android.view.ViewManager
import android.widget.TextView
import h.b.a.db
import h.b.a.ya

internal class MessageDialogContent(val parent: TitledMessageDialogBuilder, val builder: ya<*>) : (ViewManager) -> Unit {
    override fun invoke(manager: ViewManager) {
        val viewManager = manager
        // Vertical layout holding the message text
        val layoutFactory: (Context) -> db = h.b.a.d_2.d.a()
        val internals = h.b.a.a.a_2.a
        val view: View = layoutFactory(internals.a(internals.a(viewManager), 0))
        val layout = view as db
        val padding = h.b.a.Ta.a(layout.context, 24)
        layout.setPadding(padding, padding, padding, padding)

        val textFactory: (Context) -> TextView = h.b.a.da.Y_2.e()
        val textView = textFactory(internals.a(internals.a(layout), 0))
        // The body text is read from the parent builder.
        textView.text = parent.message
        internals.a(layout, textView)
        // The "Ok" button is registered on the same builder that owns this content.
        builder.b("Ok", NoopDialogClickListener)
        internals.a(viewManager, view)
    }

}
