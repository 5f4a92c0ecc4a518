/*
 * Lists a cache folder and logs, with its size, each file name that has no DB record.
 */
package app.sync

import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.FileUtils
import java.io.File

class LruOrphanCleaner(private val owner: FileInDbCheck) {
    fun cleanOrphans(folder: FileUtils.FolderType): Boolean {
        var isFound = false
        File(FileUtils.getFolderPath(folder)).list()!!.forEach {
            if (!owner.isInDb(folder, it)) {
                val size = FileUtils.getFolderFileSize(folder, it)
                AppLogger.error("LRU-cache file not in DB, removing $it, size: $size")
                // The result is reassigned for each such file, so the last one listed decides it.
                isFound = (size > 0)
            }
        }
        return isFound
    }
}
