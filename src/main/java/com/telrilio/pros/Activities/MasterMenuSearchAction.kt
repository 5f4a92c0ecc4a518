/*
 * Counts the matches for one search row off the UI thread, stores that count on the row, then
 * posts back to update the menu.
 */
package com.telrilio.pros.Activities

import com.telrilio.pros.utils.AppLogger
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class MasterMenuSearchAction(val menu: MasterMenu, val index:Int, val searcher: SearchIdResolver) {
    fun runSearch(receiver: AnkoAsyncContext<MasterMenu>){
        try {
            // An inactive search or an out-of-range index skips counting, but the UI block below
            // still runs.
            if(menu.isSearchActive && index < menu.searchResults.size) {
                val cur = menu.searchResults[index]
                val before = System.currentTimeMillis()
                val ct = searcher(cur.id)
                val after = System.currentTimeMillis()
                AppLogger.info("Master search found " + cur.id + " " + ct + ", time spent " + (after - before) + " ms")
                cur.matchCount = ct
            }
        } catch(x:Exception) {
            AppLogger.logException(x, "Failure in master menu search " + index)
        }
        // Reached after success, a skip or a caught exception, so the busy flag is reset in each
        // case.
        receiver.uiThread {

            menu.isBusy = false
            menu.selectSearchResult(index)
            menu.refreshList()
        }
    }
}
