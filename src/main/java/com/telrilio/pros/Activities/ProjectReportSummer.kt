/*
 * Adds up the grouped counts of one project, keeping only rows whose list object exists, has state
 * ACT and type lst.
 */
package com.telrilio.pros.Activities

import com.telrilio.pros.utils.SqliteDBHelper
import java.util.ArrayList

class ProjectReportSummer(private val activity: MainActivity, private val expectedStatus: Int) {
    fun sumMatchingReports(projId: Long, reportCounts: ArrayList<SqliteDBHelper.GroupByCount>): Int {
        var nr = 0
        for (gbc in reportCounts) {
            // Returns the partial sum early once the list status differs from expectedStatus; for
            // example two matching rows of 3 and 4 give 7.
            if (expectedStatus != activity.getListStatus())
                break
            if (projId == gbc.projId) {
                val listItem = activity.prosManager.dbHelper.getObject(gbc.listId)
                if (listItem != null && listItem.state == "ACT" && listItem.type == "lst") {
                    nr += gbc.count
                }
            }
        }
        return nr
    }
}
