/*
 * Prepares picture items for upload. processImage checks the picture file's size and copies it to
 * a working path. It then either sends the item at once or queues its id for compression. A single
 * background loop drains the queue; compressNext compresses each picture and its thumbnail, sets
 * photo_state and passes the item to the manager's sendPicture. The queue and busyItemId are
 * shared between callers and the worker and are read and changed under the instance lock, while
 * the busy flag marks that a worker loop is running.
 */
package com.telrilio.pros.pros.services

import android.support.media.ExifInterface
import com.telrilio.pros.Activities.UserSettings
import app.sync.ProsItem
import app.sync.ProsManager
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.FileUtils
import com.telrilio.pros.utils.PictureCompressor
import com.telrilio.pros.utils.SqliteDBHelper
import org.jetbrains.anko.doAsync
import java.io.IOException

class ImageCompressor {
    /**
     * Item ids waiting for compression, first in first out. Every change to it happens inside
     * synchronized(this).
     */
    private val queue = ArrayList<Long>()
    private var busy = false
    /**
     * Id of the item the worker is handling, or 0 when idle. inQeueueAlready counts it as already
     * queued.
     */
    var busyItemId = 0L

    val sqlite: SqliteDBHelper
    val pm : ProsManager

    constructor(pm : ProsManager, sqlite: SqliteDBHelper){
        this.pm = pm
        this.sqlite = sqlite
    }

    /**
     * Quality and scale are passed to PictureCompressor. noComp lets doCompresImage copy the file
     * instead, but only when no rotation is needed.
     */
    data class CompressPar (val quality : Int, val scaleFactor : Int, val noComp : Boolean)

    /**
     * If a loop is already running, this returns at once. Otherwise it sets busy and starts a
     * background loop that pops one id at a time and compresses it. When the queue is empty, the
     * loop clears busy and busyItemId and stops.
     */
    private fun startCompressWork() {
        if(busy) {
            AppLogger.debug("IMG_COMP is busy with $busyItemId, queue size ${queue.size}")
            return
        }
        busy = true
        doAsync {
            while (busy) {
                // same lock as addToWorkQueue() and inQeueueAlready()
                synchronized(this@ImageCompressor) {
                    if (queue.isEmpty()) {
                        busy = false
                        busyItemId = 0L
                        // This only leaves the lock block. The loop then ends because busy is
                        // false, and the 0 id skips compressNext.
                        return@synchronized
                    }else
                        busyItemId = queue.removeAt(0)
                }

                if (busyItemId != 0L) {
                    DBG_FAILED += 1
                    // Each item first adds one, and only values still below zero skip. Setting
                    // DBG_FAILED to -3 therefore drops the next two popped items without
                    // compressing them.
                    if (DBG_FAILED < 0) {
                        AppLogger.warn("IMG_COMP DEBUG test compression failure skip obj-id " + busyItemId)
                        continue
                    }
                    compressNext(busyItemId)
                }
            }
        }
    }

    var DBG_FAILED = 0
    /**
     * Checks the item in progress and the whole waiting queue under the lock. processImage uses it
     * to keep an item from being processed twice.
     */
    private fun inQeueueAlready(itemId : Long) : Boolean{
        var found = false
        synchronized(this) {
            if (itemId == busyItemId) {
                AppLogger.debug("IMG_COMP - busy already " + itemId)
                found = true
            } else for (next in queue) {
                if (next == itemId) {
                    AppLogger.debug("IMG_COMP - in queue already itemId")
                    found = true
                }
            }
        }
        return found
    }

    /**
     * Runs on the worker thread. It stops without sending if the item is missing, is not ACT, is
     * already ok, has a tmp_path of "?#?", or has a file below MIN_VALID_PIC_SIZE; in that last
     * case the item is also deleted.
     */
    private fun compressNext(itemId : Long) {
        var item = pm.findItem(itemId)
        AppLogger.debug("IMG_COMP compressNext() "  + item)

        if(item == null) {
            AppLogger.error("IMG_COMP - item does not exist " + itemId)
            return
        }
        if(item.getStr("obj_state") != "ACT") {
            AppLogger.warn("IMG_COMP - item deleted before compression " + item)
            return
        }
        if(item.getStr("photo_state") == "ok") {
            AppLogger.warn("IMG_COMP - item already compressed " + item)
            return
        }
        var pathName = item.getStr("tmp_path")
        if(pathName == "?#?") {
            AppLogger.warn("IMG_COMP - item no path name " + item)
            return
        }
        var siz = FileUtils.getFileSize(pathName)
        if(siz < ProsItem.MIN_VALID_PIC_SIZE ) {
            AppLogger.error("IMG_COMP - invalid file size: $siz, item: $item")
            item.delete()
            item.update()
            return
        }

        var compressed = false
        // If compression fails, the uncompressed tmp_path file becomes file_name, so the item is
        // still sent.
        if(doCompresImage(item)){
            item.putAttr("photo_state", "send")
            item.putAttr("thump_compress", "Y")
            compressed = true
        }else{
            AppLogger.debug("IMG_COMP failed upload original " + item)
            item.putAttr("file_name", item.getStr("tmp_path"))
            item.putAttr("photo_state", "send")
        }
        item.update()

        // thump_compress is present only while saveItem runs; it is removed right after and the
        // item is updated again.
        pm.saveItem(item)
        item.deleteAttribute("thump_compress")
        item.update()

        // compress thump nail
        if(compressed) {
            if (doCompresThumpNail(item)) {
                pm.thumpNailCompressed(item)
            }
            // The rotation is in the picture and its thumbnail now: a later processing must not turn them again.
            item.deleteAttributeInDb("temp_rotate")
        }
        pm.sendPicture(item.id, false)
    }

    /**
     * Returns null if the item is already busy or queued, or if its picture fails the size check.
     * Otherwise it returns the path of the prepared picture. An item already in send state is sent
     * again and its local picture path is returned.
     */
    fun processImage(itemId : Long, requestedCompressFileNm : String?) : String? {
        if(inQeueueAlready(itemId))
            return null
        val item = pm.findItem(itemId) as ProsItem

        if(item.getStr("photo_state") == "send") {
            AppLogger.debug("IMG_COMP retry sending picture " + item)
            pm.saveItem(item)

            // send pict
            pm.sendPicture(item.id, false)

            return item.localPicturePathName(false)
        }

        // check if compress required
        var compRequi : Boolean  = UserSettings.isCompressionRequired()
        // Any temp_rotate value other than "?#?" forces compression, so the rotation gets applied.
        if(item.getStr("temp_rotate") != "?#?"){
            compRequi = true
        }

        var outFileName = item.localPicturePathName(true)
        // Without compression, the file goes straight to the final local picture path. With
        // compression, it goes to the temporary original path, and doCompresImage later writes the
        // final path.
        if(compRequi)
            outFileName = item.getOriginalTempPicturePathName(false)

        // recover pathname for the original file to be compressed
        var origPathName = requestedCompressFileNm
        // Source order: the requested name if given and not "?#?", then an existing output file
        // larger than MIN_VALID_PIC_SIZE, and otherwise tmp_path.
        if(requestedCompressFileNm != null && requestedCompressFileNm != "?#?") {
            AppLogger.debug("IMG_COMP retry compression using requested " + origPathName)
        }else{
            AppLogger.debug("IMG_COMP retry compression failed - will retry")
            // check if the -orig file exist
            if(FileUtils.getFileSize(outFileName) > ProsItem.MIN_VALID_PIC_SIZE) {
                AppLogger.debug("IMG_COMP retry compression using -orig " + outFileName)
                origPathName = outFileName
            }else {
                origPathName = item.getStr("tmp_path")
                AppLogger.debug("IMG_COMP retry compression using ATTR_TMP_PATHNAME " + origPathName )
            }
        }

        // verify the pict integrity
        if(FileUtils.getFileSize(origPathName) > ProsItem.MIN_VALID_PIC_SIZE) {
            // The copy is skipped when the source is too small or is the output file itself. The
            // recheck then judges whatever file the output path already holds.
            if( origPathName != outFileName) {
                FileUtils.copyFile(origPathName, outFileName)
                AppLogger.debug("IMG_COMP id ${item.id} copied $origPathName -> $outFileName")
            }

        }
        //recheck
        var siz = FileUtils.getValidFileSize(outFileName)
        // A picture still below the minimum is removed together with its media, and the caller
        // gets null.
        if(siz < ProsItem.MIN_VALID_PIC_SIZE ) {
            AppLogger.error("IMG_COMP id ${item.id} integrity error, invalid picture file size $outFileName, $siz")
            AppLogger.error("IMG_COMP removing picture $item")
            item.deleteMedia()
            item.delete()
            item.update()
            return null
        }

        // compression data
        item.putAttr("tmp_path", outFileName )

        item.putAttr("photo_orig_siz", siz )

        // In the compression case, the compress state is stored before the id is queued and the
        // worker started. In the other case, the item is marked send, saved and sent at once.
        if(compRequi) {
            item.putAttr("photo_state", "compress" )
            item.update()

            // enqueued for comp. later
            addToWorkQueue(item)
        }else{
            item.putAttr("photo_state", "send" )

            // finish - no compression required
            pm.saveItem(item)
            // send pict
            pm.sendPicture(item.id, false)

            AppLogger.debug("IMG_COMP - add to send queue " + item )
        }
        return outFileName
    }

    /**
     * Builds the thumbnail from tmp_path at fixed quality 30, with a scale that grows with the
     * source size. Ranges are inclusive and checked in order, so exactly 1,000,000 bytes gives 1,
     * 3,000,000 gives 2 and 12,000,000 gives 8. The output file is deleted first.
     */
    private fun doCompresThumpNail(item : ProsItem) : Boolean{


        val curFileName = item.getStr("tmp_path")
        val outFileName = item.localThumpNailPathName()

        val sourceSize: Long = FileUtils.getValidFileSize(curFileName)

        var compQuality = 30
        var compScaleFactor = 1
        if(sourceSize in 0L..1000000L) //1 M
            compScaleFactor = 1
        else
        if(sourceSize in 1000000L..5000000L) //5 M
            compScaleFactor = 2
        else
        if(sourceSize in 5000000L..10000000L) //10M
            compScaleFactor = 4
        else
            compScaleFactor = 8

        AppLogger.debug("IMG_COMP compress thump "+ curFileName + ", size: "+sourceSize + ", qual: " + compQuality+", scale: "+compScaleFactor)

        FileUtils.deleteFileAndGetSize(outFileName) // cleanup prev
        val rotate = getPictureRotation(item, curFileName)
        val compr = PictureCompressor(compQuality, compScaleFactor, rotate )
        val ok = compr.compress(curFileName, outFileName)

        if(ok) {
            val destSize = FileUtils.getValidFileSize(outFileName)
            var ratio: Double = 0.0
            if (sourceSize > 0)
                ratio = destSize * 1.0 / sourceSize
            AppLogger.debug("IMG_COMP id ${item.id} compress thump result $outFileName, size: $sourceSize -> $destSize, ratio $ratio")
        }else {
            AppLogger.error("IMG_COMP id ${item.id} compress thump failed $outFileName" )
        }

        return ok
    }

    /**
     * Picks settings by source size, with every threshold doubled when the current list type is
     * lst_proj_pict. For example, 3,000,000 bytes normally gives quality 70 at scale 1, but in
     * lst_proj_pict it falls below 5M and is copied uncompressed. Sizes above the top threshold
     * get quality 60 at scale 2.
     */
    private fun getCompression(sourceSize: Long) : CompressPar {
        var div1 = 2500000      // 2.5M
        var div2 = 5000000      // 5M
        var div3 = 10000000     //10M

        val currentList = pm.currentList
        if(currentList != null) {
            if (currentList.type == "lst_proj_pict") {
                div1 = 5000000      // 5M
                div2 = 10000000     // 10M
                div3 = 20000000     // 20M
            }
        }

        if(sourceSize < div1)
            return CompressPar(100,  1, true  )
        else
        if(sourceSize < div2)
            return CompressPar(70,  1, false  )
        else
        if(sourceSize < div3)
            return CompressPar(40, 1, false  )
        else
            return CompressPar(60, 2, false  )
    }

    private fun doCompresImage(item : ProsItem) : Boolean{

        val curFileName = item.getStr("tmp_path")
        val outFileName = item.localPicturePathName(true)

        val sourceSize: Long = FileUtils.getValidFileSize(curFileName)

        val rotate = getPictureRotation(item, curFileName)

        val compPar = getCompression(sourceSize)

        // Uncompressed copy: success means only that the output file ends up larger than zero
        // bytes.
        if( compPar.noComp && rotate == 0){
            FileUtils.copyFile(curFileName, outFileName)

            AppLogger.debug("IMG_COMP id ${item.id} compress photo $curFileName, size: $sourceSize, copied w/o compression")
            val destSize = FileUtils.getValidFileSize(outFileName)
            return (destSize > 0L)
        }

        FileUtils.deleteFileAndGetSize(outFileName) // cleanup prev
        AppLogger.debug("IMG_COMP id ${item.id} compress photo $curFileName, size: $sourceSize, qual: "
                + compPar.quality+", scale: "+compPar.scaleFactor + ", rotate: "+rotate)
        val compr = PictureCompressor(compPar.quality, compPar.scaleFactor, rotate )
        val ok = compr.compress(curFileName, outFileName)

        if(ok) {
            val destSize = FileUtils.getValidFileSize(outFileName)
            var ratio: Double = 0.0
            if (sourceSize > 0)
                ratio = destSize * 1.0 / sourceSize
            AppLogger.debug("IMG_COMP id ${item.id} compress result $outFileName, size: $sourceSize -> $destSize, ratio $ratio")
        }else {
            AppLogger.error("IMG_COMP id ${item.id} compress failed $outFileName" )
        }

        return ok
    }

    private fun addToWorkQueue(item : ProsItem) {
        synchronized(this) {
            queue.add(item.id)
        }

        AppLogger.debug("IMG_COMP - add to queue $item" )

        // try to compress next
        startCompressWork()
    }

    /**
     * Maps EXIF orientation 1, 3, 6 and 8 to 0, 180, 90 and 270 degrees. Every other value,
     * including the mirrored ones and the 0 returned on a read failure, gives 0.
     */
    private fun getPictureOrient(xif : Int) : Int {
        var rotate = 0
        when(xif) {
            1 -> rotate =  0 // 'NORMAL'
            3 -> rotate =  180
            6 -> rotate =  90
            8 -> rotate =  270
        }
        AppLogger.debug("IMG_COMP image orientation xif: "+xif+", rotate: "+rotate)
        return rotate
    }

    /**
     * A non-zero temp_rotate wins and clears photo_rotate. Otherwise the raw EXIF orientation is
     * stored in photo_rotate and converted to degrees.
     */
    private fun getPictureRotation(item : ProsItem, curFileName : String) : Int {
        // tempRotate or exif rotate
        var tempRotate = item.getLong("temp_rotate", 0L)
        if(tempRotate != 0L) {
            item.deleteAttribute("photo_rotate") // clean the exif rotate

            return tempRotate.toInt()
        }

        // get rotate exif data
        var magnitude = getPictureXifOrientation(curFileName)
        // use exif data
        item.putAttr("photo_rotate", magnitude.toLong()) // original rotate in xif
        return getPictureOrient(magnitude)
    }

    /**
     * Returns 1 when the file has no Orientation tag and 0 when it cannot be read.
     */
    private fun getPictureXifOrientation(imgPathName : String) : Int {
        var magnitude = 0
        try {
            val exif = ExifInterface(imgPathName)
            magnitude  = exif.getAttributeInt("Orientation", 1)
        } catch(e1 : IOException) {
            AppLogger.logException(e1, "IMG_COMP getPictureOrientation()")
        }
        return magnitude
    }
}
