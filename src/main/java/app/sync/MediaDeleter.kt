package app.sync

import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.FileUtils

/*
 * Called from ProsItem. Deletes a locally stored media file and logs it
 * when something was deleted.
 */
internal class MediaDeleter(private val prosItem: ProsItem): ((String) -> Unit) {

    override fun invoke(pathName: String) {
        val size = FileUtils.deleteFileAndGetSize(pathName)
        // A zero or negative size is not logged.
        if (size > 0) {
            AppLogger.info("deleted media file " + pathName + ", obj " + prosItem)
        }
    }
}
