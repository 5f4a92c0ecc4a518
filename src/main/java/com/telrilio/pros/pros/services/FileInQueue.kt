/*
 * Describes one queued file transfer (an upload, download or delete) between a local folder and a
 * remote path, and flattens it to a Parcel. Enums are written as fixed strings and booleans as "Y"
 * or "n". The Parcel constructor reads the fields back in exactly the order writeToParcel writes
 * them, so the two must change together.
 */
package com.telrilio.pros.pros.services

import android.os.Parcel
import android.os.Parcelable
import com.telrilio.pros.utils.FileUtils

data class FileInQueue(
        var projId: Long,
        var objId: Long,
        var localFolder: String,
        var localName: String,
        var remoteFolder: String,
        var remoteName: String,
        var operation: FileOperation,
        var priority: Boolean,
        var notify: Boolean,
        var trackingMode: TrackingMode,
        var transferLength: Long = 0
) : Parcelable {

    /**
     * A null string throws through !!. Unknown operation or tracking strings fall back to upload
     * and none, and any flag other than "Y" reads as false.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            CREATOR.parseOperation(parcel.readString()!!),
            parcel.readString() == "Y",
            parcel.readString() == "Y",
            CREATOR.parseTrackingMode(parcel.readString()!!),
            parcel.readLong()) {
    }


    fun localPathName(): String  = FileUtils.getFilePathInFolder(localFolder, localName)

    fun remotePathName(): String  = FileUtils.joinPath(remoteFolder, remoteName)

    enum class FileOperation {upload, download, delete}
    enum class TrackingMode {none, deleteAfterSent, updateStatusDB, trackDlFile}

    companion object CREATOR : Parcelable.Creator<FileInQueue> {
        override fun createFromParcel(parcel: Parcel): FileInQueue {
            return FileInQueue(parcel)
        }

        override fun newArray(size: Int): Array<FileInQueue?> {
            return arrayOfNulls(size)
        }

        /**
         * Inverse of operationToStr; an unrecognized string yields upload rather than an error.
         */
        fun parseOperation(s: String) = when (s) {
            "upload" -> FileOperation.upload
            "download" -> FileOperation.download
            "delete" -> FileOperation.delete
            else -> FileOperation.upload
        }

        /**
         * Inverse of trackingModeToStr. The stored names carry a track_ prefix, so "track_del"
         * maps to deleteAfterSent, and unknown values give none.
         */
        fun parseTrackingMode(s: String) = when (s) {
            "track_none" -> TrackingMode.none
            "track_del" -> TrackingMode.deleteAfterSent
            "track_update" -> TrackingMode.updateStatusDB
            "track_dl" -> TrackingMode.trackDlFile
            else -> TrackingMode.none
        }
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Must stay the inverse of parseTrackingMode, since any name not matched there reads back as
     * none.
     */
    fun trackingModeToStr(trackingMode: TrackingMode): String {
        return when (trackingMode) {
            FileInQueue.TrackingMode.none -> "track_none"
            FileInQueue.TrackingMode.deleteAfterSent -> "track_del"
            FileInQueue.TrackingMode.updateStatusDB -> "track_update"
            FileInQueue.TrackingMode.trackDlFile -> "track_dl"
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(projId)
        parcel.writeLong(objId)
        parcel.writeString(localFolder)
        parcel.writeString(localName)
        parcel.writeString(remoteFolder)
        parcel.writeString(remoteName)
        parcel.writeString(operationToStr(operation))
        parcel.writeString(boolToStr(priority))
        parcel.writeString(boolToStr(notify))
        parcel.writeString(trackingModeToStr(trackingMode))
        // transferLength goes last, matching the final readLong in the Parcel constructor.
        parcel.writeLong(transferLength)
    }

    fun operationToStr(operation: FileInQueue.FileOperation): String {
        return when (operation) {
            FileInQueue.FileOperation.upload -> "upload"
            FileInQueue.FileOperation.download -> "download"
            FileInQueue.FileOperation.delete -> "delete"
        }
    }

    fun boolToStr(b: Boolean) = if (b) "Y" else "n"

}
