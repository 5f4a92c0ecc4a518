/*
 * Maps a stored item to its picture or sound media through the "file_name" attribute. It turns
 * that name into local paths and can create and save a new name on demand. It removes, measures or
 * reports those files to the database helper, one call per folder. toJson adds a file name taken
 * from a referenced object. The path helpers throw unless the item is a picture. The size limits
 * and the base text size sit in the companion and are shared by all instances.
 */
package app.sync

import android.util.TypedValue
import android.widget.TextView
import com.telrilio.pros.Activities.UserSettings
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.FileUtils
import com.telrilio.pros.utils.SqliteDBHelper
import java.util.UUID

/**
 * ProsItem is used to map item objects in db.
 */
class ProsItem(sqlite: SqliteDBHelper, obj: SqliteDBHelper.DBobj) : ProsObj(sqlite, obj) {

    override fun toJson(): String {
        // The base fields come first, and the referenced name must be added before jsonLast so
        // that it lands in the returned jsonString.
        super.toJson()
        resolveReferencedPicture()
        jsonLast()
        return jsonString
    }

    /*
     * For a picture location item without its own file name, the picture file name
     * is taken from the referenced picture object.
     */
    private fun resolveReferencedPicture() {
        // The empty branch covers an itm_pict_loc that already has a file name. Other types fall
        // into the else, where the inner check stops them.
        if (obj.type == "itm_pict_loc" && getStr("file_name") != "?#?") {
            // has filename
        } else {
            if (obj.type == "itm_pict_loc") {
                // A missing pict_loc_itm gives id 0, which is still looked up. Since
                // pictureFileName(false) never generates a name, a referenced item with no name
                // adds "?#?".
                val refId = getLong("pict_loc_itm", 0)
                val refObj = sqlite.getObject(refId)

                if (refObj != null) {
                    val item = ProsItem(sqlite, refObj)
                    addJson("file_name", item.pictureFileName(false))
                } else {
                    AppLogger.error("No ref picture obj $refId found for item $this")
                }
            }
        }
    }

    fun deleteMedia() {
        val mediaField = "file_name"
        val mediaDeleter = MediaDeleter(this)

        // Without this return, the sound branch would call soundFileName, which creates and saves
        // a new name only to delete it.
        if (getStr(mediaField) == "?#?") return

        if (isPicture()) {
            mediaDeleter(localThumpNailPathName())
            mediaDeleter(localPicturePathName(false))
            var folderName = FileUtils.getFolderDirName(FileUtils.FolderType.images)
            sqlite.deleteFile(folderName, pictureFileName(false))
            folderName = FileUtils.getFolderDirName(FileUtils.FolderType.thumps)
            sqlite.deleteFile(folderName, pictureFileName(false))
        } else {
            // With "file_name" ending in the wav extension, true swaps in the raw extension, so
            // both the raw and wav forms are removed.
            mediaDeleter(localSoundPathName(true))
            mediaDeleter(localSoundPathName(false))
            val folderName = FileUtils.getFolderDirName(FileUtils.FolderType.sounds)
            sqlite.deleteFile(folderName, soundFileName(true))
            sqlite.deleteFile(folderName, soundFileName(false))
        }
        // Removed last, because the path lookups above read it. A picture without its files is no
        // longer ready to send, so processing it again compresses it anew.
        deleteAttribute(mediaField)
        if (isPicture()) deleteAttribute("photo_state")
    }

    fun generateUuid(): String {
        return UUID.randomUUID().toString()
    }

    val isPictureTooLarge: Boolean
        get() {
            // Non-pictures report false. Otherwise only a size strictly above the shared
            // pictureSizeLimit counts as too large.
            return if (!isPicture()) false else FileUtils.getFileSize(localPicturePathName(false)) > pictureSizeLimit
        }

    val isThumbTooLarge: Boolean
        get() {
            return if (!isPicture()) false else FileUtils.getFileSize(localThumpNailPathName()) > thumbSizeLimit
        }

    val isEmptySoundFile: Boolean
        get() {
            return if (!supportsSound()) false else FileUtils.getFileSize(localSoundPathName(false)) <= 0
        }

    val isProcessingPending: Boolean
        get() {
            // deleteMedia removes photo_state, so a picture left in the "compress" state stops
            // counting as pending once its media is deleted.
            if (getStr("speech_to_text_pending") == "Y") return true
            return getStr("photo_state") == "compress"
        }

    fun supportsSound(): Boolean {

        if (getStr("file_name") == "?#?") {
            return false
        }

        // Only an item with has_audio "Y" that the current user created supports sound, so another
        // user's recording returns false.
        if (getStr("has_audio") == "Y") {
            return getStr("created_by") == UserSettings.getCurrentUser()
        }
        return false
    }

    fun updatePictureUsedForLRU() {
        // normally filename is generated when first needed
        if (pictureFileName(false) == "?#?") return
        val folderName = FileUtils.getFolderDirName(FileUtils.FolderType.images)
        sqlite.updateFileUsed(folderName, pictureFileName(false))
    }

    fun updateSoundUsedForLRU() {
        val folderName = FileUtils.getFolderDirName(FileUtils.FolderType.sounds)
        // There is no guard here, so soundFileName creates and saves a name if none exists.
        sqlite.updateFileUsed(folderName, soundFileName(false))
    }

    fun updateThumUsedForLRU() {
        // normally filename is generated when first needed
        if (pictureFileName(false) == "?#?") return
        val folderName = FileUtils.getFolderDirName(FileUtils.FolderType.thumps)
        sqlite.updateFileUsed(folderName, pictureFileName(false))
    }

    fun setFontSize(tv: TextView) {

        // The first TextView passed in sets the base size in pixels for every item. Later views
        // scale from that base, not from their own size. For example, a base of 40 px gives 48 px
        // for itm_obs, 56 px for itm_title and 40 px otherwise.
        if (defaultTextSize == 0f) {
            defaultTextSize = tv.textSize
        }
        when (getStr("obj_type")) {
            "itm_obs" -> {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * 1.2F)
            }

            "itm_title" -> {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * 1.4F)
            }

            else -> {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize)
            }
        }
    }

    // Creates a reference item from a copy of this object, pointing to the original object.

    fun makeLinkItem(listId: Long): ProsItem? {
        val originalItem = getOriginal("Link")
        if (originalItem == null) {
            AppLogger.error("Missing original object $this")
            return null
        }
        // This item is reloaded by id and then changed into a reference in listId: objectId
        // becomes 0, isInServer becomes "n", and ref_id and orig_type point back to the original.
        // Nothing is written to the database, and the !! throws if the reload returns null.
        val usedItem = this.getObj(this.id)
        usedItem!!.obj.objectId = 0
        usedItem.obj.listId = listId
        usedItem.obj.type = "itm_ref"

        usedItem.obj.text = "?#?"
        usedItem.obj.isInServer = "n"
        usedItem.putAttr("ref_id", originalItem.id)
        usedItem.putAttr("orig_type", originalItem.type)
        return usedItem as ProsItem?
    }

    fun getOriginalTempPicturePathName(generate: Boolean): String {

        val sourcePath = localPicturePathName(generate)
        // With the jpg extension written as E, a path ending "abc" + E becomes "abc-orig" + E.
        return sourcePath.replace(FileUtils.jpgExtension, "-orig" + FileUtils.jpgExtension)
    }

    fun localPicturePathName(generate: Boolean): String {
        if (isPicture()) {
            return FileUtils.getFolderFilePath(FileUtils.FolderType.images, pictureFileName(generate))
        } else {
            // This throws Error rather than Exception, so catch(Exception) blocks such as the one
            // in the sync task will not catch it.
            throw Error("Object is not picture")
        }
    }

    fun localThumpNailPathName(): String {
        if (isPicture()) {
            return FileUtils.getFolderFilePath(FileUtils.FolderType.thumps, pictureFileName(false))
        } else {
            AppLogger.error("Object is not picture $this")
            throw Error("Object is not picture")
        }
    }

    fun localSoundPathName(isRaw: Boolean): String {
        return FileUtils.getSoundFilePath(soundFileName(isRaw))
    }

    fun pictureFileName(generate: Boolean): String {
        val fname = "file_name"        // Defined here to avoid wrong usage
        val picfile = getStr(fname)
        if (picfile != "?#?") {
            return picfile
        }

        // fail safe check
        attrs.remove(fname)
        val picfile2 = getStr(fname)
        if (picfile2 != "?#?") {
            return picfile2
        }
        // With generate false, nothing is written. With true, the new name is stored and update()
        // saves the object.
        if (!generate) return "?#?"
        val fileName = newFileName(FileUtils.jpgExtension)
        AppLogger.info("Generated file name $fileName for $this")
        putAttr(fname, fileName)
        update()
        return fileName
    }

    fun soundFileName(isRawName: Boolean): String {
        val fname = "file_name"         // Defined here to avoid wrong usage
        var picfile = getStr(fname)
        if (picfile != "?#?") {
            if (isRawName) {
                picfile = picfile.replace(FileUtils.wavExtension, FileUtils.rawExtension)
            }
            return picfile
        }
        // Unlike pictureFileName, this always creates and saves a missing name, then calls itself
        // again so the raw swap applies to the new name.
        putAttr(fname, newFileName(FileUtils.wavExtension))
        update()
        return soundFileName(isRawName)
    }

    fun newFileName(fileExtension: String): String {
        return UserSettings.mediaFilePrefix() + "_" + generateUuid() + fileExtension
    }

    companion object {
        /**
         * A picture file smaller than this (bytes) is not a valid picture.
         */
        const val MIN_VALID_PIC_SIZE = 1000L

        private var defaultTextSize = 0f
        var pictureSizeLimit = 2000
            private set
        var thumbSizeLimit = 1000
            private set
    }
}
