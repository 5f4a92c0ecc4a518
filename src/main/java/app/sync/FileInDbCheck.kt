/*
 * Reports whether the DB helper has a file record for a name in a folder's directory.
 */
package app.sync

import com.telrilio.pros.utils.FileUtils

class FileInDbCheck(private val owner: ProsManager) {
    fun isInDb(folder: FileUtils.FolderType, name: String) =
        owner.dbHelper.getFile(FileUtils.getFolderDirName(folder), name) != null
}
