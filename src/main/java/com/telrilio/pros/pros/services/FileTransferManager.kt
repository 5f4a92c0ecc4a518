package com.telrilio.pros.pros.services

import android.content.Context
import android.preference.PreferenceManager
import com.telrilio.pros.Activities.UserSettings
import app.storage.cloud.S3FileTransfer
import app.sync.ProsManager
import com.telrilio.pros.pros.sanelin.ProsApplication
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.FileUtils
import org.jetbrains.anko.doAsync
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

/**
 * Operates on list of pending files to be put to or got from S3
 * Maintains 4 queues - put and get, with and without special priority
 * Will start a thread to do the transfer and call the transferCompleted method with the result.
 * The thread does not have its own state and is a transient. All state is maintained here
 */

class FileTransferManager(private val appContext: Context) {

    private val prosManager: ProsManager get() = ProsApplication.sharedManager

    /**
     * Queues are served strictly in this order: priority upload, priority download, upload,
     * download. Deletes also go into priorityUploadFiles, so they run ahead of ordinary transfers.
     */
    private val priorityUploadFiles = ArrayList<FileInQueue>()
    private val priorityDownloadFiles = ArrayList<FileInQueue>()
    private val uploadFiles = ArrayList<FileInQueue>()
    private val downloadFiles = ArrayList<FileInQueue>()

    private val fileServer = S3FileTransfer(appContext, true)

    /**
     * Guards the four lists. checkNext also sets fileInProgress and transferState while holding
     * it.
     */
    private val queueLock = Object()

    /**
     * Only one transfer runs at a time. Any value other than STATE_IDLE stops checkNext from
     * starting another thread.
     */
    @Volatile private var transferState : Int = STATE_IDLE

    private var pollTimer : Timer? = null

    private var fileInProgress : FileInQueue? = null

    /**
     * These counts include the file being transferred, because checkNext adds one to the side of
     * the active state.
     */
    var queueLenUp = 0
    var queueLenDown = 0

    private class PollTimerTask(val manager:FileTransferManager) : TimerTask() {
        override fun run() {
            manager.timerPoll()
        }
    }

    private fun timerPoll() {
        // Skips the tick while a transfer runs or an earlier poll is unfinished, so timer ticks
        // never stack background refreshes.
        if (isBusy() || pollOngoing) return

        pollOngoing = true
        doAsync {
            try {
                prosManager.refreshQueues()
                checkProsManagerFilesToUpload()
            } finally {
                pollOngoing = false
            }
        }
    }

    private var pollOngoing = false

    /**
     * Returns true only when a new transfer thread was started. It returns false if one was
     * already running or every queue was empty.
     */
    private fun checkNext() : Boolean {
        // Check if work to be done and if so start a work thread
        var busy = true  // true if firing off thread

        synchronized(queueLock) {
            queueLenUp = priorityUploadFiles.size + uploadFiles.size
            queueLenDown = priorityDownloadFiles.size + downloadFiles.size

            if (isBusy()) {
                if (transferState == STATE_PRIORITY_UPLOAD || transferState == STATE_UPLOAD) {
                    queueLenUp++
                } else {
                    queueLenDown++
                }
                busy = false  // don't start thread
            } else {
                // At most one file is taken per call. The chain stops at the first queue that is
                // not empty.
                if (startNextTransfer(priorityUploadFiles)) {
                    transferState = STATE_PRIORITY_UPLOAD
                } else if (startNextTransfer(priorityDownloadFiles)) {
                    transferState = STATE_PRIORITY_DOWNLOAD
                } else if (startNextTransfer(uploadFiles)) {
                    transferState = STATE_UPLOAD
                } else if (startNextTransfer(downloadFiles)) {
                    transferState = STATE_DOWNLOAD
                } else {
                    busy = false
                }
            }
        }

        return busy
    }

    fun checkProsManagerFilesToUpload() {
        for (f in prosManager.getPendingFiles(this)) {
            when(f.operation) {
                FileInQueue.FileOperation.upload -> upLoadFile(f)
                FileInQueue.FileOperation.download -> downLoadFile(f)
                FileInQueue.FileOperation.delete -> deleteFile(f)
                else -> {}
            }
        }
    }

    fun trackingDeleteAfterSent(fileInQueue : FileInQueue) {
        FileUtils.deleteFileAndGetSize(fileInQueue.localPathName())
        AppLogger.debug("Removed after sent " + fileInQueue.localPathName())

        ProsApplication.sharedManager.updateTracking(fileInQueue)
    }

    /**
     * Runs on the transfer thread, not on the thread that queued the file.
     */
    internal fun transferCompleted(fileInQueue : FileInQueue) {
        // Allow new thread to start
        // Called by queue processing thread when completed
        var removeTracking = false
        // Reset before the tracking updates so the deleteFile and checkNext calls below can start
        // the next transfer. Under the lock, so that it can't come before checkNext has marked the
        // transfer that started this thread.
        synchronized(queueLock) { transferState = STATE_IDLE }
        when (fileInQueue.trackingMode) {
            FileInQueue.TrackingMode.deleteAfterSent -> trackingDeleteAfterSent(fileInQueue)
            FileInQueue.TrackingMode.updateStatusDB -> removeTracking = ProsApplication.sharedManager.updateTracking(fileInQueue)
            FileInQueue.TrackingMode.trackDlFile -> removeTracking = ProsApplication.sharedManager.updateTracking(fileInQueue)
            else -> {}
        }

        // Must be cleared before the delete is queued. The delete reuses this same object, so
        // sameFile against fileInProgress would match it and drop it. A transfer that started
        // meanwhile keeps its own marker.
        synchronized(queueLock) { if (fileInProgress === fileInQueue) fileInProgress = null }

        // Add to delete queue to delete from server
        if (removeTracking) {
            // add to queue and transfer
            fileInQueue.operation = FileInQueue.FileOperation.delete
            deleteFile(fileInQueue)
        }

        // Check for new work to be done
        checkNext()
    }

    fun upLoadFile(fiq : FileInQueue) {
        synchronized(queueLock) {
            // The limit is checked before adding, so the combined lists can reach maxQueueSize + 1
            // entries (101 with the limit of 100). A skipped file is dropped with only a warning.
            if ((priorityUploadFiles.size + uploadFiles.size) > maxQueueSize) {
                AppLogger.warn("Too many files in queue - skip " + fiq.localName)
            } else {
                addToQueueIfNotAlready(if (fiq.priority) priorityUploadFiles else uploadFiles, fiq)
            }
        }

        checkNext()
    }

    fun deleteFile(fiq : FileInQueue) {
        synchronized(queueLock) {
            // Deletes share the priority upload list and are not capped by maxQueueSize.
            addToQueueIfNotAlready(priorityUploadFiles, fiq)
        }

        checkNext()
    }

    fun downLoadFile(fiq : FileInQueue) {
        synchronized(queueLock) {
            if ((priorityDownloadFiles.size + downloadFiles.size) > maxQueueSize) {
                AppLogger.warn("Too many files in queue - skip " + fiq.localName)
            } else {
                addToQueueIfNotAlready(if (fiq.priority) priorityDownloadFiles else downloadFiles, fiq)
            }
        }

        checkNext()
    }

    /**
     * Files match on remote folder, remote name and operation only. An upload and a delete of the
     * same key therefore count as different files.
     */
    fun sameFile(ref : FileInQueue?, next : FileInQueue) : Boolean {
        if (ref == null) return false

        return ref.remoteName == next.remoteName &&
               ref.remoteFolder == next.remoteFolder &&
               ref.operation == next.operation
    }

    /**
     * Drops a file that matches the active transfer or any entry already in this queue. Every
     * shown caller holds queueLock.
     */
    fun addToQueueIfNotAlready(queue : ArrayList<FileInQueue>, next : FileInQueue) {
        if (sameFile(fileInProgress, next)) {
            AppLogger.warn("Ignored - file in progress " + next.toString())
            return
        }
        for (item in queue) {
            if (sameFile(item, next)) {
                AppLogger.warn("Ignored - file was already in transfer queue " + next.toString())
                return
            }
        }

        queue.add(next)
    }

    fun isBusy() : Boolean = transferState != STATE_IDLE

    private fun startNextTransfer(queue : ArrayList<FileInQueue>) : Boolean {
        // Takes the first queued file and starts a transfer thread for it

        if (queue.isEmpty()) return false

        // Files are taken first in, first out within each queue.
        val fileInQueue = queue.removeAt(0)
        fileInProgress = fileInQueue

        FileTransferThread(appContext, fileServer, this, fileInQueue).start()
        return true
    }

    fun start() {
        // By default the first poll comes after 3000 ms, then one every 2000 ms. Ticks that fire
        // during a busy period return early in timerPoll.
        val initialDelay = prosManager.getLongSetting("AWS_SYNCH_FILE_INITIAL_DELAY_MS", 3000L)
        val period = prosManager.getLongSetting("AWS_SYNCH_FILE_PERIOD_MS", 2000L)

        val t = Timer("fm-timer", false)
        t.scheduleAtFixedRate(PollTimerTask(this), initialDelay, period)
        pollTimer = t
    }

    /**
     * Stops future polls only. A transfer thread that is already running carries on and still
     * calls transferCompleted.
     */
    fun stop() {
        pollTimer?.cancel()
    }

    fun uploadLogs() {
            val settings = PreferenceManager.getDefaultSharedPreferences(appContext)
            // The counter is stored so each log upload gets a distinct key prefix, starting at 1.
            // For example, device "dev" with counter 3 gives "dev-3-".
            val uid = settings.getInt("synch_file_ind", 1)

            settings.edit().putInt("synch_file_ind", uid + 1).apply()
            val keyPrefix = UserSettings.deviceName + "-" + uid + "-"

        AppLogger.info("User: " + UserSettings.getUserName())
        AppLogger.info("Email: " + UserSettings.getEmail())
        AppLogger.info("Device: " + UserSettings.deviceName)
        // Flushed before the current log is queued, as its transfer may start at once.
        AppLogger.flush()

        run {
            val filePrefix = ProsApplication.sharedManager.getFileNames().getFolderFileName(FileUtils.FolderType.logs)
            // A new log is started first, so nothing more is written to this one while it is sent.
            AppLogger.restartLog()

            // With deleteAfterSent, the local file is removed when this transfer completes.
            uploadFile(0, 0,FileUtils.FolderType.logs, filePrefix, keyPrefix + filePrefix, true, false, FileInQueue.TrackingMode.deleteAfterSent)
        }

            // Always add a file list if doing a log upload
        run {
            val listFileName = "fileList.txt"
            // The list is written into the logs folder now, but it is uploaded later on the
            // transfer thread.
            FileUtils.listFolderToFile(FileUtils.getFilesDirPath(appContext), FileUtils.getFolderFilePath(FileUtils.FolderType.logs, listFileName))
            uploadFile(0, 0,FileUtils.FolderType.logs, listFileName, keyPrefix + listFileName, true, false, FileInQueue.TrackingMode.none)
        }

            // Covers log slots 1 to 8. Files that are empty or missing are not queued.
            for (q in 1..8) {
                // Also send the log files that are not empty
                val fileName = FileUtils.getLogFileName(q)

                if (FileUtils.getValidFileSize(FileUtils.getFolderFilePath(FileUtils.FolderType.logs, fileName)) > 0L) {
                    uploadFile(0, 0,FileUtils.FolderType.logs,  fileName, keyPrefix + fileName, true, false, FileInQueue.TrackingMode.none)
                }
            }
    }

    fun uploadFile(projId : Long, objId : Long, folder : FileUtils.FolderType, localName : String, remoteName: String, notify: Boolean, priority: Boolean, trackingMode : FileInQueue.TrackingMode) {
            val f = FileInQueue(
                projId,
                objId,
                FileUtils.getFolderDirName(folder),
                localName,
                FileUtils.getFolderName(folder),
                remoteName,
                FileInQueue.FileOperation.upload,
                priority,
                notify,
                trackingMode)

            upLoadFile(f)
    }

    fun downLoadFile(projId : Long, objId : Long, folder : FileUtils.FolderType, localName : String, remoteName: String, notify: Boolean, priority: Boolean, trackingMode : FileInQueue.TrackingMode) {
        val f = FileInQueue(
            projId,
            objId,
            FileUtils.getFolderDirName(folder),
            localName,
            FileUtils.getFolderName(folder),
            remoteName,
            FileInQueue.FileOperation.download,
            priority,
            notify,
            trackingMode)

        downLoadFile(f)
    }

    companion object {

        private var maxQueueSize : Int = 100

        // Transfer states
        private val STATE_IDLE = 0
        private var STATE_PRIORITY_UPLOAD = 1
        private var STATE_PRIORITY_DOWNLOAD = 2
        private var STATE_UPLOAD = 3
        private var STATE_DOWNLOAD = 4

        private var FILE_READY_ACTION = "pros.com.file_ready"
        private var FILE_DATA_ACTION = "pros.jt.com.file_data"

        val fileReadyAction: String get() = FILE_READY_ACTION
        val fileDataAction get() = FILE_DATA_ACTION
    }
}
