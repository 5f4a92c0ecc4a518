/*
 * Service connection that stores the bound ProsService on the master menu and right away asks it
 * to load pending items, then sets the reference back to null on disconnect.
 */
package com.telrilio.pros.Activities

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.telrilio.pros.pros.services.ProsService
import com.telrilio.pros.utils.AppLogger

class MasterMenuServiceConnection internal constructor(private val menu: MasterMenu) : ServiceConnection {
    override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
        menu.speechService = ProsService.getServiceFromBinder(binder)
        // Runs on every connection, so each rebind triggers another load of pending items.
        menu.speechService!!.loadPendingItems()

        AppLogger.info("Master menu connected to speech service")
    }

    override fun onServiceDisconnected(componentName: ComponentName) {
        menu.speechService = null
        AppLogger.info("Master menu disconnected from speech service")
    }
}
