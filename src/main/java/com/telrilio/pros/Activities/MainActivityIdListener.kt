/*
 * Receives item-change notifications from ProsService and posts a DelayedProjectRunnable carrying
 * the changed id onto MainActivity's UI thread.
 */
package com.telrilio.pros.Activities

import com.telrilio.pros.pros.services.ProsService

class MainActivityIdListener internal constructor(val activity: MainActivity) : ProsService.Listener {

    override fun onItemChanged(id: Long) {
        activity.runOnUiThread(DelayedProjectRunnable(this, id))
    }
}
