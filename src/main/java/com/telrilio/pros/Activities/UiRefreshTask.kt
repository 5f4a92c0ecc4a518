/*
 * Timer task that posts a UiRefreshRunnable to the activity's UI thread on each run.
 */
package com.telrilio.pros.Activities

import java.util.TimerTask

class UiRefreshTask(val activity: MainActivity) : TimerTask() {
    override fun run() {
        activity.runOnUiThread(UiRefreshRunnable(this))

    }

}
