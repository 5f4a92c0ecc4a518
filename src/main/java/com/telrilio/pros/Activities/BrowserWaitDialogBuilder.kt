/*
 * Builds the body of the web link dialog. It is a padded vertical layout with one waiting notice,
 * and it also adds two buttons to the alert builder it was given. OK does nothing. The negative
 * button runs BrowserDialogDismissListener, which reaches back through parent to the
 * WebLinkDialogBuilder's settings and URL.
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

internal class BrowserWaitDialogBuilder(val parent: WebLinkDialogBuilder, val builder: AlertBuilder<*>) : (ViewManager) -> Unit {


    override fun invoke(manager: ViewManager) {
        // Vertical layout with the waiting notice
        val layoutFactory: (Context) -> _LinearLayout = `$$Anko$Factories$CustomViews`.VERTICAL_LAYOUT_FACTORY
        val internals = AnkoInternals
        val layout = layoutFactory(internals.wrapContextIfNeeded(internals.getContext(manager), 0))
        // dip scales 24 density-independent pixels by the display density, so a 2.0 density screen
        // gets 48 px on each side.
        val padding = layout.context.dip(24)
        layout.setPadding(padding, padding, padding, padding)

        val textFactory: (Context) -> TextView = `$$Anko$Factories$Sdk15View`.TEXT_VIEW
        val notice = textFactory(internals.wrapContextIfNeeded(internals.getContext(layout), 0))
        notice.text = "Odota selaimen käynnistymistä"
        internals.addView(layout, notice)
        builder.positiveButton("OK", NoOpBrowserDialogListener)
        // Passing this lets the listener reach the settings and URL through parent.parent.
        builder.negativeButton("Älä huomauta", BrowserDialogDismissListener(this))

        // The layout is attached to the manager only after its notice and both buttons are set.
        internals.addView(manager, layout)
    }

}
