/*
 * Builds the report menu's panel as a function that Anko layouts can call. It makes a vertical
 * layout holding a progress bar, hidden at first, and a nested layout of action buttons. Both
 * views are handed to the activity through registerReportPanel. Each button either calls a report
 * method on the activity or closes the current dialog and opens a recipients dialog for the
 * selected report.
 */
package com.telrilio.pros.Activities

import android.view.View
import android.view.ViewManager
import android.widget.ProgressBar
import org.jetbrains.anko.alert
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.padding
import org.jetbrains.anko.verticalLayout

/**
 * The panel of the report menu: the report's actions, and a progress bar shown instead of them
 * while the web report is made.
 */
class ActionPanelBuilder(private val parent: ReportDialogBuilder) : (ViewManager) -> Unit {

    override fun invoke(manager: ViewManager) {
        val activity = parent.activity
        manager.verticalLayout {
            padding = dip(16)
            // The bar starts as GONE; any later showing is left to the activity, which gets it
            // below.
            val progress = ProgressBar(context).apply { visibility = View.GONE }
            addView(progress)
            val actions = verticalLayout {
                button("Avaa web-raportti").setOnClickListener { activity.startWebReport() }
                // Each pair gives a report type and its button label; every button captures its
                // own mode for the dialog it opens.
                for ((mode, label) in listOf(MainActivity.ReportType.normal to "Lähetä raportti sähköpostiin",
                        MainActivity.ReportType.repair to "Lähetä korjausraportti", MainActivity.ReportType.history to "Lähetä muutoshistoria"))
                    button(label).setOnClickListener {
                        activity.currentDialog()?.dismiss()
                        // selectedObj!! throws when no report is selected, so this button assumes
                        // the menu was opened for a chosen report.
                        val report = activity.prosManager.selectedObj!!.id
                        activity.setActiveDialog(activity.alert { ReportRecipientsDialogBuilder(activity, report, mode).buildReportDialog(this) }.show())
                    }
                button("Lähetä web-linkki sähköpostiin").setOnClickListener { activity.requestReport(true) }
                button("Pyydä kirjausten numerointi").setOnClickListener { activity.requestReport(false) }
            }
            // Registration comes after both views exist, so the activity can switch between the
            // progress bar and the actions.
            activity.registerReportPanel(progress, actions)
        }
    }
}
