/*
 * Logs each item's creation time and the sortOrder gap from the item before it, numbering items
 * from 0; the first item's gap is 0 because prev starts at its own sortOrder.
 */
package com.telrilio.pros.Activities.dialogs

import app.sync.ProsObj
import com.telrilio.pros.utils.AppLogger

internal object ItemLogger : (ArrayList<ProsObj>) -> Unit {
    override fun invoke(items: ArrayList<ProsObj>) {
        logItemTimes(items)
    }

    fun logItemTimes(items: ArrayList<ProsObj>) {
        var num = 0
        var prev = 0L
        items.forEach {
            if (prev == 0L) prev = it.obj.sortOrder
            AppLogger.debug("" + num + " created: " + it.obj
                .createdMs + ", dt: " + (it.obj.sortOrder - prev) + ", ${it}")
            num++
            prev = it.obj.sortOrder
        }
    }
}
