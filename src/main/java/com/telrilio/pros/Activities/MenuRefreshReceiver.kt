/*
 * Broadcast receiver that always marks the master menu as refreshing but calls refreshMenu only
 * when the intent has extras.
 */
package com.telrilio.pros.Activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MenuRefreshReceiver internal constructor(private val menu: MasterMenu) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        menu.setRefreshing(true)
        if (intent.extras != null) {
            menu.refreshMenu()
        }
    }
}
