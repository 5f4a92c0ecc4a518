/*
 * Builds the menu dialog content: a vertical layout with one button styled ProsMenuButton and
 * labelled from a string resource. Clicking the button runs DismissDialogClickListener, which
 * reaches the activity through parent.parent to clear the menu and close the current dialog.
 */
package com.telrilio.pros.Activities

import android.content.Context
import android.view.ViewManager
import android.widget.Button
import com.telrilio.pros.sanelin.R
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.`$$Anko$Factories$CustomViews`
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.`$$Anko$Factories$Sdk15View`

internal class MenuButtonBuilder(val parent: MenuDialogBuilder) : (ViewManager) -> Unit {

    override fun invoke(manager: ViewManager) {
        // Vertical layout holding a single styled menu button
        val layoutFactory: (Context) -> _LinearLayout = `$$Anko$Factories$CustomViews`.VERTICAL_LAYOUT_FACTORY
        val internals = AnkoInternals
        val layout = layoutFactory(internals.wrapContextIfNeeded(internals.getContext(manager), 0))

        val buttonFactory: (Context) -> Button = `$$Anko$Factories$Sdk15View`.BUTTON
        // The style resource id is passed to wrapContextIfNeeded, so the button is created with
        // that styled context.
        val menuButton = buttonFactory(internals.wrapContextIfNeeded(internals.getContext(layout), R.style.ProsMenuButton))
        menuButton.setText(R.string.report_gallery_button_menu)
        internals.addView(layout, menuButton)
        // Passing this gives the listener its path to the activity.
        menuButton.setOnClickListener(DismissDialogClickListener(this))

        internals.addView(manager, layout)
    }

}
