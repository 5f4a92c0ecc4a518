package com.telrilio.pros.Activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.telrilio.pros.pros.services.FileInQueue
import com.telrilio.pros.pros.services.FileTransferManager

/**
 * A file download has ended: when it is the shown item's picture, the picture is loaded again.
 */
class ShowImageReceiver(private val activity: ShowImageActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val file = intent.getParcelableExtra<FileInQueue>(FileTransferManager.fileDataAction) ?: return
        val item = activity.selItem ?: return
        if (file.localName == item.getStr("file_name")) activity.setPictureFromFile(item.localPicturePathName(false), true)
    }
}
