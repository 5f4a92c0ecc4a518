/*
 * Timer task that, each time it fires, runs a ReportServiceConnectRunnable built from this task on
 * the activity's UI thread.
 */
package com.telrilio.pros.Activities

import app.sync.ProsObj
import java.util.TimerTask

class ReportTimerTask(internal val activity: MainActivity, internal val report: ProsObj) : TimerTask() {

    override fun run() {
        activity.runOnUiThread(ReportServiceConnectRunnable(this))
    }
}
