/*
 * Names the files table and its twelve columns: project and object ids, folder, local and remote
 * values, size, three _ms times, two flags and a keep mode.
 */
package com.telrilio.pros.utils

import android.provider.BaseColumns

class FileContract : BaseColumns {
    companion object {
        val tableName: String = "files"
        val projIdColumn: String = "proj_id"
        val objIdColumn: String = "obj_id"
        val folderColumn: String = "folder"
        val localColumn: String = "local"
        val remoteColumn: String = "remote"
        val sizeColumn: String = "size"
        val lruMsColumn: String = "lru_ms"
        val sendMsColumn: String = "send_ms"
        val createdMsColumn: String = "created_ms"
        val isInServerColumn: String = "is_in_server"
        val isLocalColumn: String = "is_local"
        val keepModeColumn: String = "keep_mode"
    }
}
