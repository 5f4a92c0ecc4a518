/*
 * Builds the body of a titled message dialog. It is a vertical layout, padded 24 dp on each side,
 * holding one TextView with the parent's message, plus an Ok button whose handler does nothing.
 */
package com.telrilio.pros.Activities

import android.content.Context
import android.view.ViewManager
import android.widget.TextView
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.`$$Anko$Factories$CustomViews`
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.dip
import org.jetbrains.anko.`$$Anko$Factories$Sdk15View`

internal class MessageDialogContent(val parent: TitledMessageDialogBuilder, val builder: AlertBuilder<*>) : (ViewManager) -> Unit {
    override fun invoke(manager: ViewManager) {
        // Vertical layout holding the message text
        val layoutFactory: (Context) -> _LinearLayout = `$$Anko$Factories$CustomViews`.VERTICAL_LAYOUT_FACTORY
        val internals = AnkoInternals
        val layout = layoutFactory(internals.wrapContextIfNeeded(internals.getContext(manager), 0))
        val padding = layout.context.dip(24)
        layout.setPadding(padding, padding, padding, padding)

        val textFactory: (Context) -> TextView = `$$Anko$Factories$Sdk15View`.TEXT_VIEW
        val textView = textFactory(internals.wrapContextIfNeeded(internals.getContext(layout), 0))
        // The text comes from the TitledMessageDialogBuilder that also set the dialog title.
        textView.text = parent.message
        internals.addView(layout, textView)
        builder.positiveButton("Ok", NoopDialogClickListener)
        // The layout is attached to the dialog's manager only after its text and button are in
        // place.
        internals.addView(manager, layout)
    }

}
