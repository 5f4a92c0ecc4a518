/*
 * Receives the media scanner's completion callback for an exported image and logs the scanned path
 * with its resulting URI.
 */
package com.telrilio.pros.Activities

import android.media.MediaScannerConnection
import android.net.Uri
import com.telrilio.pros.utils.AppLogger

/**
 * Log exported image scan operation
 */

class ScanCompletedLogger : MediaScannerConnection.OnScanCompletedListener {

    /**
     * Log image scan
     */
    override fun onScanCompleted(path: String, uri: Uri) {
        AppLogger.debug("IMG EDIT Export image scanned $path -> uri: $uri")
    }
}
