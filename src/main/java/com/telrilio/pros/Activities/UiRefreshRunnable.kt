package com.telrilio.pros.Activities

/**
 * Refreshes transfers first, then the list.
 */
internal class UiRefreshRunnable(val parent : UiRefreshTask) : Runnable {
    override fun run() {
        MainActivity.refreshTransfers(parent.activity)
        MainActivity.refreshList(parent.activity)
    }

}
