package com.telrilio.pros.Activities

import android.view.ViewManager
import h.b.a.Ta
import h.b.a.a.a_2
import h.b.a.d_2
import h.b.a.da
import h.b.a.ya

/**
 * Form builder for the one-button project message dialog.
 * Lays out the message text and an OK button that invokes [parent]'s action.
 * [parent] provides the message text; [alert] provides b method.
 */
internal class MessageDialogBuilder2(
    val parent: TitledDialogBuilder,
    private val alert: ya<*>
) : Function1<ViewManager, Unit> {
    override fun invoke(ctx: ViewManager) {
        val internals = a_2.a
        val layout = d_2.d.a()(internals.a(internals.a(ctx), 0))
        val pad = Ta.a(layout.context, 24)
        layout.setPadding(pad, pad, pad, pad)

        // Read once while building; later changes to message won't update the view.
        val messageText = parent.message
        val messageView = da.Y_2.e()(internals.a(internals.a(layout), 0))
        messageView.text = messageText
        internals.a(layout, messageView)

        // Only an Ok handler is registered here, with no cancel handler, unlike the new project
        // dialog.
        alert.b("Ok", ProjectDialogOkHandler(this@MessageDialogBuilder2))
        internals.a(ctx, layout)
    }
}
