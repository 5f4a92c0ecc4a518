/*
 * Fills in the count of new reports shown for each project in the list, working in an Anko async
 * context. It fetches the grouped counts of objects whose new attribute is Y once, sums them per
 * project through ProjectReportSummer, and posts each sum to the UI thread to store it in the item
 * and redraw that row. The list status and ProjectListReadyCheck are checked between steps, so
 * work stops once the list changes.
 */
package com.telrilio.pros.Activities

import android.support.v7.widget.RecyclerView
import com.telrilio.pros.Activities.dialogs.SelectionListener
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class ProjectListPopulator(
    private val activity: MainActivity, private val expectedStatus: Int,
    private val countSummer: ProjectReportSummer,
    private val readyCheck: ProjectListReadyCheck
) {
    fun populateProjects(act: AnkoAsyncContext<MainActivity>) {
        val t0 = System.currentTimeMillis()
        val allNew = activity.prosManager.dbHelper.getObjectsCountWithAttributeValue("new", "Y")
        for (item in SelectionListener.getValues()) {
            // A list status different from the one given at construction ends the loop for all
            // remaining projects.
            if(expectedStatus != activity.getListStatus())
                break
            val nr = countSummer.sumMatchingReports(item.id, allNew)
            if(!readyCheck.isReady())
                break
            act.uiThread {
                // Checked again on the UI thread, since the list can change between posting and
                // running.
                if (readyCheck.isReady()) {
                    val posn = MainActivity.getSelectionListener()!!.positionOf(item.id)
                    // The item is found again by id, because its position can differ from the loop
                    // order.
                    if (posn >= 0 && posn < SelectionListener.getValues().size) {
                        SelectionListener.getValues()[posn].newCount = nr
                        val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView)
                        recyclerView.adapter!!.notifyItemChanged(posn)
                    }
                }
                // Cleared after every posted update, whether or not a row was changed.
                activity.setProjectUpdateRunning(false)
            }
        }
        AppLogger.info( "Proj-new update ${System.currentTimeMillis() - t0} ms, projects ${SelectionListener.getValues().size}, reports ${allNew.size}")
    }
}
