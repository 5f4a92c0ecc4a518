/*
 * Runs one queued delete, download or upload against the file server on its own thread, then
 * reports back to the manager. The manager starts one of these per transfer; run stores the byte
 * count in transferLength and then calls transferCompleted, which lets the manager start the next
 * transfer. Any exception is logged and followed by a five-second pause, and the completion call
 * is still made afterwards.
 */
package com.telrilio.pros.pros.services

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.storage.cloud.S3FileTransfer
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.FileUtils

class FileTransferThread(private val appContext: Context,
                         private val fileServer: S3FileTransfer,
                         private val fileTransferManager: FileTransferManager,
                         private val fileInQueue : FileInQueue ) : Thread() {


    override fun run() {
        // Stays 0 for deletes and for any operation that throws, so transferLength is 0 in those
        // cases.
        var size = 0L
        // Do the work and call back to let manager know done
        // Try catch to ensure always completed
        try {
            when (fileInQueue.operation) {
                FileInQueue.FileOperation.delete -> {
                    fileServer.deleteFile(fileInQueue.remotePathName())
                }

                FileInQueue.FileOperation.download -> {
                    size = fileServer.downloadFile(fileInQueue.localPathName(),
                            fileInQueue.remotePathName())
                }

                FileInQueue.FileOperation.upload -> {
                    size = transferFile()
                }

                else -> {}
            }
        } catch (e:Exception) {
            AppLogger.error("FileTransferThread failure in operation: $fileInQueue")
            AppLogger.logException(e, "FileTransferThread")
            // The pause delays transferCompleted, and with it the next transfer the manager
            // starts.
            sleepFor(5000)
        }

        // A download counts as failed at zero or fewer bytes, whether the server call returned
        // that or threw.
        if (fileInQueue.operation == FileInQueue.FileOperation.download && size <= 0L) {
            AppLogger.warn("S3 file get failed $fileInQueue")
        }

        // Store the transferred length in the queued file
        fileInQueue.transferLength = size

        // Let the manager know the transfer is done so it can start the next one
            fileTransferManager.transferCompleted(fileInQueue)
            // Sent after transferCompleted, so the broadcast record may already have had its
            // operation switched to delete by the manager.
            if (fileInQueue.notify) {
                broadcastResult(fileInQueue)
            }
    }

    private fun transferFile(): Long {

        val size = FileUtils.getFileSize(fileInQueue.localPathName())

        // With no local bytes the server is never contacted and 0 is returned.
        if (size <= 0L) {
            AppLogger.error("S3 file put skip as local file does not exist " + fileInQueue.localPathName())
            return 0L
        } else {
            val currSize = fileServer.uploadFile(fileInQueue.localPathName(), fileInQueue.remotePathName())

            if (currSize == 0L) {
                AppLogger.error("Upload failed - local file missing:? " + fileInQueue.localPathName())
                return currSize
            } else if (currSize != size) {
                AppLogger.error("S3 file put - bytes sent " + currSize + " does not match size " + size + " " + fileInQueue.localPathName())
                return 0L
            } else if (currSize < 0) {
                AppLogger.warn("Failed to upload " + fileInQueue.localPathName() + " " + fileServer.lastError)
                return currSize
            }

            return currSize
        }
    }

    private fun broadcastResult(data: FileInQueue) {
        val intent = Intent(FileTransferManager.fileReadyAction)
        val bundle = Bundle()

        // Receivers read the record as a Parcelable extra under fileDataAction.
        bundle.putParcelable(FileTransferManager.fileDataAction, data)
        intent.putExtras(bundle)

        appContext.sendBroadcast(intent)
    }

    fun sleepFor(periodMs : Long) {
        try {
            // Any exception, including an interrupt, is swallowed, so the sleep may end early
            // without any error.
            sleep(periodMs)
        } catch (e: Exception) {
        }
    }
}
