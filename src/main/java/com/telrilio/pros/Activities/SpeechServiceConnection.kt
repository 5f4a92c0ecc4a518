/*
 * Connects the main screen to ProsService. On connect it stores the service on MainActivity,
 * registers the activity's speech callback and loads pending items. On disconnect it clears that
 * reference.
 */
package com.telrilio.pros.Activities

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.telrilio.pros.pros.services.ProsService
import com.telrilio.pros.utils.AppLogger

class SpeechServiceConnection(val mainActivity: MainActivity) : ServiceConnection {
    override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
        mainActivity.speechService = ProsService.getServiceFromBinder(binder)
        mainActivity.speechService!!.addSpeechToTextListener(mainActivity.speechCallback)
        mainActivity.speechService!!.loadPendingItems()
        AppLogger.info("Main UI connected to speech service")
    }

    /**
     * Only the activity's reference is cleared; the speech listener registered on connect is not
     * removed here.
     */
    override fun onServiceDisconnected(componentName: ComponentName) {
        mainActivity.speechService=null
        AppLogger.info("Main UI disconnected from speech service")
    }
}
