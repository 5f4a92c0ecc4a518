package com.telrilio.pros.Activities

import java.util.TimerTask

/**
 * Runs TimerResetRunnable on the activity's UI thread
 */

class UiRunnableTimerTask(private val activity: MainActivity) : TimerTask() {
    override fun run() {
        // TimerTask runs on the Timer's own thread, so the shared runnable is posted to the UI
        // thread.
        activity.runOnUiThread(TimerResetRunnable.instance)
    }
}
