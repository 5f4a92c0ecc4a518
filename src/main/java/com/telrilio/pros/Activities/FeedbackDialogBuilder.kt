package com.telrilio.pros.Activities

import android.content.Context
import android.view.View
import android.view.ViewManager
import android.widget.EditText
import android.widget.TextView
import com.telrilio.pros.sanelin.R
import h.b.a.db
import h.b.a.ya

/**
 * Builds the feedback content: a label, a free-text input and two buttons.
 */
internal class FeedbackDialogBuilder(val parent: FeedbackDialogAction, val builder: ya<*>) : (ViewManager) -> Unit {

    override fun invoke(manager: ViewManager) {
        val viewManager = manager
        // Vertical layout with a label and the message input
        val layoutFactory: (Context) -> db = h.b.a.d_2.d.a()
        val internals = h.b.a.a.a_2.a
        val view: View = layoutFactory(internals.a(internals.a(viewManager), 0))
        val layout = view as db
        // Uses 30 here instead of the 24 the other dialogs use.
        val padding = h.b.a.Ta.a(layout.context, 30)
        layout.setPadding(padding, padding, padding, padding)

        val textFactory: (Context) -> TextView = h.b.a.da.Y_2.e()
        val label = textFactory(internals.a(internals.a(layout), 0))
        label.text = "Viesti:"
        internals.a(layout, label)

        val editFactory: (Context) -> EditText = h.b.a.da.Y_2.c()
        val message = editFactory(internals.a(internals.a(layout), 0))
        internals.a(layout, message)

        // The save listener is given the layout and the input view.
        builder.b("Ok", UploadLogsSaveListener(layout, message, this))
        // Cancel uses an empty handler.
        builder.b(R.string.cancel, NoOpDialogListener)
        internals.a(viewManager, view)
    }

}
