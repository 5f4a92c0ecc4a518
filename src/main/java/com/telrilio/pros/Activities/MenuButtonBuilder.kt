package com.telrilio.pros.Activities

import android.content.Context
import android.view.View
import android.view.ViewManager
import android.widget.Button
import com.telrilio.pros.sanelin.R
import h.b.a.db

/**
 * Builds a single styled button that closes the menu dialog.
 */
internal class MenuButtonBuilder(val parent: MenuDialogBuilder) : (ViewManager) -> Unit {

    override fun invoke(manager: ViewManager) {
        val viewManager = manager
        // Vertical layout holding a single styled menu button
        val layoutFactory: (Context) -> db = h.b.a.d_2.d.a()
        val internals = h.b.a.a.a_2.a
        val view: View = layoutFactory(internals.a(internals.a(viewManager), 0))
        val layout = view as db

        val buttonFactory: (Context) -> Button = h.b.a.da.Y_2.a()
        // The button is created with the ProsMenuButton style applied to its context.
        val zoomInButton = buttonFactory(internals.a(internals.a(layout), R.style.ProsMenuButton))
        zoomInButton.setText(R.string.report_gallery_button_menu)
        internals.a(layout, zoomInButton)
        // A click clears the menu and dismisses the current dialog.
        zoomInButton.setOnClickListener(DismissDialogClickListener(this))

        internals.a(viewManager, view)
    }

}
