/*
 * Builds the content of the feedback dialog: a padded vertical layout holding a label and an
 * EditText for the message. It also sets the alert's buttons on the builder it was given. The
 * positive button passes the layout, the input and this builder to UploadLogsSaveListener, and the
 * negative button does nothing. The views exist only once invoke runs, so the listener receives
 * the instances made here.
 */
package com.telrilio.pros.Activities

import android.content.Context
import android.view.ViewManager
import android.widget.EditText
import android.widget.TextView
import com.telrilio.pros.sanelin.R
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.`$$Anko$Factories$CustomViews`
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.dip
import org.jetbrains.anko.`$$Anko$Factories$Sdk15View`

internal class FeedbackDialogBuilder(val parent: FeedbackDialogAction, val builder: AlertBuilder<*>) : (ViewManager) -> Unit {

    override fun invoke(manager: ViewManager) {
        // Vertical layout with a label and the message input
        val layoutFactory: (Context) -> _LinearLayout = `$$Anko$Factories$CustomViews`.VERTICAL_LAYOUT_FACTORY
        val internals = AnkoInternals
        val layout = layoutFactory(internals.wrapContextIfNeeded(internals.getContext(manager), 0))
        // 30 dp of padding on every side, converted to pixels by the screen density.
        val padding = layout.context.dip(30)
        layout.setPadding(padding, padding, padding, padding)

        val textFactory: (Context) -> TextView = `$$Anko$Factories$Sdk15View`.TEXT_VIEW
        val label = textFactory(internals.wrapContextIfNeeded(internals.getContext(layout), 0))
        label.text = "Viesti:"
        internals.addView(layout, label)

        val editFactory: (Context) -> EditText = `$$Anko$Factories$Sdk15View`.EDIT_TEXT
        val message = editFactory(internals.wrapContextIfNeeded(internals.getContext(layout), 0))
        internals.addView(layout, message)

        // The listener receives the live input view rather than its text, which is still empty at
        // this point.
        builder.positiveButton("Ok", UploadLogsSaveListener(layout, message, this))
        builder.negativeButton(R.string.cancel, NoOpDialogListener)
        // The layout joins the manager last, after its children and both buttons are set.
        internals.addView(manager, layout)
    }

}
