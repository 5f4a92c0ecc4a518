package com.telrilio.pros.Activities

import android.widget.TextView
import com.telrilio.pros.sanelin.R

/**
 * The recording timer's tick on the main screen: shows the seconds since recording started, and
 * clears the time when no recording runs.
 */
class TimerResetRunnable private constructor() : Runnable {
    override fun run() {
        val activity = MainActivity.mMainActivity ?: return
        val view = activity.findViewById<TextView>(R.id.edit_menu_rec_time) ?: return
        val started = activity.recordingStartedMs
        view.text = if (started > 0) "${(System.currentTimeMillis() - started) / 1000} s" else ""
    }

    companion object {
        val instance = TimerResetRunnable()
    }
}
