package com.telrilio.pros.Activities

import android.view.ViewManager
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.`$$Anko$Factories$CustomViews`
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.dip
import org.jetbrains.anko.`$$Anko$Factories$Sdk15View`

/**
 * Form builder for the one-button project message dialog.
 * Lays out the message text and an OK button that invokes [parent]'s action.
 * [parent] provides the message text; [alert] gets the OK button.
 */
internal class ProjectMessageDialogContent(
    val parent: TitledDialogBuilder,
    private val alert: AlertBuilder<*>
) : Function1<ViewManager, Unit> {
    override fun invoke(ctx: ViewManager) {
        val internals = AnkoInternals
        val layout = `$$Anko$Factories$CustomViews`.VERTICAL_LAYOUT_FACTORY(internals.wrapContextIfNeeded(internals.getContext(ctx), 0))
        val pad = layout.context.dip(24)
        layout.setPadding(pad, pad, pad, pad)

        // Read once while building; later changes to message won't update the view.
        val messageText = parent.message
        val messageView = `$$Anko$Factories$Sdk15View`.TEXT_VIEW(internals.wrapContextIfNeeded(internals.getContext(layout), 0))
        messageView.text = messageText
        internals.addView(layout, messageView)

        // Only an Ok handler is registered here, with no cancel handler, unlike the new project
        // dialog.
        alert.positiveButton("Ok", ProjectDialogOkHandler(this@ProjectMessageDialogContent))
        internals.addView(ctx, layout)
    }
}
