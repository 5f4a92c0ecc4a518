/*
 * Builds a report line prefix: a newline, the formatted time, two spaces, a project name field and
 * a colon.
 */
package com.telrilio.pros.Activities

import app.sync.ProjectSearch
import com.telrilio.pros.utils.SystemInfo

object ReportLineFormatter {
    /**
     * The name is the first semicolon-separated field of the tag value at index + 1, so index 0
     * reads the second entry.
     */
    fun formatLine(timestamp: Long, index: Int): String {
        val timeString = SystemInfo.formatTimestamp(timestamp, false)
        val init = StringBuilder()
        init.append("\n")
        init.append(timeString).append("  ").append(
            // the project list can be shorter than the index
            if (ProjectSearch.getTagValues()!!.size > index + 1)
                ProjectSearch.getTagValues()!![index + 1].split(";")[0]
            else
                "?"
        )
        init.append(": ")
        return init.toString()
    }
}
