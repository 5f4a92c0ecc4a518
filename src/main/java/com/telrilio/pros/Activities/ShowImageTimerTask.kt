/*
 * Timer task that calls the activity's updateMarker on the UI thread each time it fires.
 */
package com.telrilio.pros.Activities

import java.util.TimerTask

class ShowImageTimerTask(private val activity: ShowImageActivity) : TimerTask() {

    override fun run() {

        activity.runOnUiThread {
            activity.updateMarker()
        }
    }
}
