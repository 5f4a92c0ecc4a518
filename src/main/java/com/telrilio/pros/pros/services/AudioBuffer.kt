/*
 * Keeps up to 200 copied audio chunks in a ring for a reader, guarded by one shared lock.
 * startRecording opens the item's file, writeChunk appends, readNextChunk consumes in write order,
 * and stopRecording closes the file. Once full is set, both buffering and reading stop until
 * resetIfCurrent empties the ring.
 */
package com.telrilio.pros.pros.services

import app.sync.ProsItem
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.BinaryFile
import com.telrilio.pros.utils.FileUtils
import java.util.concurrent.Semaphore

// Ring buffer of recorded audio chunks; while recording, the data is also
// written to the current item's sound file.
class AudioBuffer {
    private var writeIndex = 0
    private var readIndex = 0
    private var full = false
    private var count = 0
    /**
     * Highest number of unread chunks seen at once; it is never lowered, not even by
     * resetIfCurrent.
     */
    private var maxCount = 0
    private var totalBytes = 0
    private var fileWriter: BinaryFile? = null
    private var currentItem: ProsItem? = null
    private var recording = false
    private val capacity = 200
    private val chunks: MutableList<ByteArray> = ArrayList()
    private val signal = Semaphore(0, true)

    private val lock = Any()

    fun onPause() {}
    fun onResume() {}

    val isRecording: Boolean get() = recording
    fun getMaxCount() = maxCount

    val currentItemPublic: ProsItem? get() = currentItem

    fun readNextChunk(): ByteArray? {
        if (full) return null
        val writeLocal: Int = writeIndex
        val readLocal: Int = readIndex
        var res: ByteArray? = null
        synchronized(lock) {
            // Equal indices mean the ring is empty here, because the full case already returned
            // above.
            if (writeIndex != readIndex) {
                res = chunks[readIndex]
                count--
                readIndex++
                if (readIndex >= capacity) readIndex = 0
            }
        }
        return res
    }

    fun getTotalBytes() = totalBytes

    val isFull: Boolean get() = full

    fun stopRecording(): ProsItem? {
        fileWriter?.close()
        fileWriter = null
        recording = false
        return currentItem
    }

    /**
     * The file receives every block, even while the ring is full. Only the first length bytes are
     * copied, so the caller may reuse data. Example: the 200th unread write wraps writeIndex to 0,
     * which equals readIndex 0 and sets full.
     */
    fun writeChunk(data: ByteArray, length: Int) {
        fileWriter?.writeBlock(data, length)
        if (full) return
        synchronized(lock) {
            totalBytes += length
            if (chunks.size <= writeIndex) {
                chunks.add(data.copyOfRange(0, length))
            } else {
                chunks[writeIndex] = data.copyOfRange(0, length)
            }
            count += 1
            if (maxCount < count) maxCount = count
            writeIndex++
            if (writeIndex >= capacity) writeIndex = 0
            if (writeIndex == readIndex) full = true
            // A permit is released only when a thread is already queued on signal, so permits do
            // not pile up while nobody waits.
            if (signal.hasQueuedThreads()) signal.release()
        }
    }

    fun resetIfCurrent(processedItem: ProsItem?): Boolean {
        // Uses ==, so a null argument matches while no item has been recorded yet. totalBytes and
        // maxCount stay unchanged.
        if (currentItem == processedItem) {
            synchronized(lock) {
                writeIndex = 0
                readIndex = 0
                count = 0
                full = false
                return true
            }
        }
        return false
    }

    fun startRecording(itm: ProsItem) {
        synchronized(lock) {
            totalBytes = 0
            // Unread chunks from an earlier recording freeze the ring, so this recording reaches
            // only the file until resetIfCurrent runs.
            if (writeIndex != readIndex) {
                full = true
            } else {
                readIndex = 0
                writeIndex = 0
            }
        }
        recording = true
        currentItem = itm
        val fileName = FileUtils.getSoundFilePath(itm.soundFileName(true))
        AppLogger.debug("Audio file created $fileName")
        fileWriter = BinaryFile(fileName)
    }


}
