/*
 * Builds the body of the new-project dialog inside an Anko alert: a padded vertical layout with
 * the quota notice, the main project line, a name field, a copy-users checkbox and a radio group,
 * then registers the dialog's Ok and cancel buttons. The radio buttons belong to the parent
 * builder, and this class only places them and picks which one starts checked. On Ok,
 * NewProjectConfirmHandler reads the same name field and checkbox, and reads the radio buttons
 * through parent.
 */
package com.telrilio.pros.Activities

import android.view.ViewManager
import com.telrilio.pros.sanelin.R
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.`$$Anko$Factories$CustomViews`
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.dip
import org.jetbrains.anko.`$$Anko$Factories$Sdk15View`
import org.jetbrains.anko.`$$Anko$Factories$Sdk15ViewGroup`

/**
 * Form builder for the "new project" dialog body. Lays out the quota note, the main project line,
 * the name EditText, the copy-users checkbox, the "Merkinnät:" header and a radio group holding
 * [parent]'s radio buttons, then adds the Ok and cancel buttons to [alert].
 */
internal class NewProjectFormBuilder(
    val parent: NewProjectDialogBuilder,
    private val alert: AlertBuilder<*>
) : Function1<ViewManager, Unit> {
    /**
     * Anko calls this with the dialog's view manager, and the finished layout is attached to ctx
     * only at the end, after all children and both buttons are set up.
     */
    override fun invoke(ctx: ViewManager) {
        val internals = AnkoInternals
        val layout = `$$Anko$Factories$CustomViews`.VERTICAL_LAYOUT_FACTORY(internals.wrapContextIfNeeded(internals.getContext(ctx), 0))
        // 24 dip is converted to pixels for the screen density and used as the same padding on all
        // four sides.
        val pad = layout.context.dip(24)
        layout.setPadding(pad, pad, pad, pad)

        val nimi: String? = parent.controller.getStr("main_proj_name")
        val alertTitle = "Projekti tehdään aktiivisen projektin '" + parent.controller.text + "' kiintiöön."
        val titleView = `$$Anko$Factories$Sdk15View`.TEXT_VIEW(internals.wrapContextIfNeeded(internals.getContext(layout), 0))
        titleView.text = alertTitle
        internals.addView(layout, titleView)
        // "?#?" marks a missing main project name
        if (!nimi.isNullOrBlank() && nimi != "?#?") {
            val mainProjectView = `$$Anko$Factories$Sdk15View`.TEXT_VIEW(internals.wrapContextIfNeeded(internals.getContext(layout), 0))
            mainProjectView.text = "Pääprojekti: " + nimi
            internals.addView(layout, mainProjectView)
        } else {
            // A null name, a blank name and "?#?" all land here, so the main project line is
            // always shown, with placeholder text.
            val mainProjectView = `$$Anko$Factories$Sdk15View`.TEXT_VIEW(internals.wrapContextIfNeeded(internals.getContext(layout), 0))
            mainProjectView.text = "(ei pääprojektia)"
            internals.addView(layout, mainProjectView)
        }
        val prName = `$$Anko$Factories$Sdk15View`.EDIT_TEXT(internals.wrapContextIfNeeded(internals.getContext(layout), 0))
        internals.addView(layout, prName)
        prName.hint = "Uuden projektin nimi"
        val copyUsers = `$$Anko$Factories$Sdk15View`.CHECK_BOX(internals.wrapContextIfNeeded(internals.getContext(layout), 0))
        copyUsers.text = "Kopioi käyttäjät aktiivisesta projektista"
        internals.addView(layout, copyUsers)
        // The box starts ticked, so Ok copies users unless the user unticks it.
        copyUsers.isChecked = true

        val marksView = `$$Anko$Factories$Sdk15View`.TEXT_VIEW(internals.wrapContextIfNeeded(internals.getContext(layout), 0))
        marksView.text = "Merkinnät:"
        internals.addView(layout, marksView)
        val rg = `$$Anko$Factories$Sdk15ViewGroup`.RADIO_GROUP(internals.wrapContextIfNeeded(internals.getContext(layout), 0))
        internals.addView(layout, rg)
        // firstRadio is always added, while each of the other four is skipped when its Ref holds
        // null, so the group has one to five buttons; a checked firstRadio reaches the confirm
        // handler as -1.
        rg.addView(parent.firstRadio)
        parent.secondRadio.element?.let { rg.addView(it) }
        parent.thirdRadio.element?.let { rg.addView(it) }
        parent.fourthRadio.element?.let { rg.addView(it) }
        parent.fifthRadio.element?.let { rg.addView(it) }
        // Without a default, firstRadio starts checked, so the group never opens with nothing
        // selected.
        val defaultRadio = parent.defaultRadio.element
        if (defaultRadio != null) defaultRadio.isChecked = true
        else
            parent.firstRadio.isChecked = true
        // The handler gets this builder so it can reach parent's radio buttons when Ok is pressed.
        alert.positiveButton("Ok", NewProjectConfirmHandler(prName, copyUsers, this@NewProjectFormBuilder))
        alert.negativeButton(R.string.cancel, NoOpDialogHandler)
        internals.addView(ctx, layout)
    }
}
