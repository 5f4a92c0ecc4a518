package com.telrilio.pros.Activities

/**
 * Refreshes transfers first, then the list, unless a row is held for a drag or a swipe.
 */
internal class UiRefreshRunnable(val parent : UiRefreshTask) : Runnable {
    override fun run() {
        MainActivity.refreshTransfers(parent.activity)
        if (!parent.activity.swipeHelper.isHolding) MainActivity.refreshList(parent.activity)
    }

}
