/*
 * Broadcast receiver that, when the intent carries extras, reads the FileInQueue parcelable stored
 * under the transfer manager's file data key and logs its local name, taking no other action.
 */
package com.telrilio.pros.Activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import com.telrilio.pros.pros.services.FileInQueue
import com.telrilio.pros.pros.services.FileTransferManager
import com.telrilio.pros.utils.AppLogger

class FileNotifReceiver internal constructor() : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val ext = intent.extras

        // Intents without extras are ignored.
        if (ext != null) {
            val item = ext.getParcelable<Parcelable>(FileTransferManager.fileDataAction) as FileInQueue

            AppLogger.debug("OBS fragment received file notif " + item.localName)

        }
    }
}
