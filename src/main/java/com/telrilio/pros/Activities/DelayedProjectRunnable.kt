/*
 * Defers passing a stored timestamp and the listener's activity to MainActivity.processTimestamp.
 */
package com.telrilio.pros.Activities

class DelayedProjectRunnable(private val parent:MainActivityIdListener, private val timestamp:Long) : Runnable {
    override fun run() {
        MainActivity.processTimestamp(parent.activity, timestamp)
    }
}
