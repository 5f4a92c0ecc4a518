/*
 * Predicate that matches an object to a tracked file download. When the object's on-file-dl
 * original names the same file as the queue entry's localName, it refreshes that object's row in
 * the main activity and returns true; otherwise it returns false.
 */
package com.telrilio.pros.Activities

import app.sync.ProsObj
import com.telrilio.pros.pros.services.FileInQueue
import com.telrilio.pros.utils.AppLogger

internal class FileDownloadNotificationFilter(val activity: MainActivity, val downloadTracker: FileInQueue) : (ProsObj) -> Boolean {
    override fun invoke(obj: ProsObj): Boolean {
        val downloadNotifObj = obj.getOriginal("on-file-dl")

        if (downloadTracker.localName == downloadNotifObj?.getStr("file_name")) {
            AppLogger.debug("xxx Main file DL notif updateUi: " + downloadNotifObj!!.id)
            activity.updateObjectUi(obj.id)
            return true

        }
        return false
    }

}
