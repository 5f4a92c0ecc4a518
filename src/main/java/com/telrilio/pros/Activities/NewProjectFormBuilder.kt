package com.telrilio.pros.Activities

import android.view.ViewManager
import com.telrilio.pros.sanelin.R
import h.b.a.Ta
import h.b.a.a.a_2
import h.b.a.d_2
import h.b.a.da
import h.b.a.xa
import h.b.a.ya

/**
 * Form builder for the "new project" dialog body. Lays out the quota note, the main project line,
 * the name EditText, the copy-users checkbox, the "Merkinnät:" header and a radio group holding
 * [parent]'s radio buttons, then adds the Ok and cancel buttons to [alert].
 */
internal class NewProjectFormBuilder(
    val parent: NewProjectDialogBuilder,
    private val alert: ya<*>
) : Function1<ViewManager, Unit> {
    override fun invoke(ctx: ViewManager) {
        val internals = a_2.a
        val layout = d_2.d.a()(internals.a(internals.a(ctx), 0))
        // Pads all four sides by 24, the same as the message dialog.
        val pad = Ta.a(layout.context, 24)
        layout.setPadding(pad, pad, pad, pad)

        // Nullable, and null or blank values also take the no-main-project branch below.
        var nimi: String? = parent.controller.getValue("main_proj_name")
        var alertTitle = "Projekti tehdään aktiivisen projektin '" + parent.controller.getActiveProjectName() + "' kiintiöön."
        val titleView = da.Y_2.e()(internals.a(internals.a(layout), 0))
        titleView.text = alertTitle
        internals.a(layout, titleView)
        // "?#?" marks a missing main project name
        if (!nimi.isNullOrBlank() && nimi != "?#?") {
            val mainProjectView = da.Y_2.e()(internals.a(internals.a(layout), 0))
            mainProjectView.text = "Pääprojekti: " + nimi
            internals.a(layout, mainProjectView)
        } else {
            val mainProjectView = da.Y_2.e()(internals.a(internals.a(layout), 0))
            mainProjectView.text = "(ei pääprojektia)"
            internals.a(layout, mainProjectView)
        }
        val prName = da.Y_2.c()(internals.a(internals.a(layout), 0))
        internals.a(layout, prName)
        prName.hint = "Uuden projektin nimi"
        val copyUsers = da.Y_2.b()(internals.a(internals.a(layout), 0))
        copyUsers.text = "Kopioi käyttäjät aktiivisesta projektista"
        internals.a(layout, copyUsers)
        // Starts checked, so users are copied unless the box is cleared.
        copyUsers.isChecked = true

        val marksView = da.Y_2.e()(internals.a(internals.a(layout), 0))
        marksView.text = "Merkinnät:"
        internals.a(layout, marksView)
        val rg = xa.t.b()(internals.a(internals.a(layout), 0))
        internals.a(layout, rg)
        // firstRadio always joins. The other four join only when their refs are non-null, in order
        // first to fifth.
        rg.addView(parent.firstRadio)
        parent.secondRadio.element?.let { rg.addView(it) }
        parent.thirdRadio.element?.let { rg.addView(it) }
        parent.fourthRadio.element?.let { rg.addView(it) }
        parent.fifthRadio.element?.let { rg.addView(it) }
        // Without defaultRadio the form opens on firstRadio, which the confirm handler maps to -1.
        val defaultRadio = parent.defaultRadio.element
        if (defaultRadio != null) defaultRadio.isChecked = true
        else
            parent.firstRadio.isChecked = true
        // The handler reads prName, copyUsers and the radio refs when Ok is pressed, not while
        // building.
        alert.b("Ok", NewProjectConfirmHandler(prName, copyUsers, this@NewProjectFormBuilder))
        alert.b(R.string.cancel, NoOpDialogHandler)
        internals.a(ctx, layout)
    }
}
