package com.telrilio.pros.Activities

/**
 * Posted by ReportTimerTask: once the service is connected, the report request waiting for it is
 * made; until then it is checked again.
 */
class ReportServiceConnectRunnable(private val task: ReportTimerTask) : Runnable {
    override fun run() {
        val activity = task.activity
        activity.prosManager.selectedObj = task.report
        activity.requestReport(activity.pendingWebLink)
    }
}
