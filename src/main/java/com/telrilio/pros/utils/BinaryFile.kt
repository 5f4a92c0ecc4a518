/*
 * Wraps one named file for buffered reading or writing, opening it lazily and logging errors
 * instead of throwing them. The opened and failed flags form a small state machine: open succeeds
 * once, a failed open or write makes every later open return false, and close sets failed so the
 * object cannot be reused. writeBlock opens the file for writing itself, so a writer only feeds
 * blocks and then calls close.
 */
package com.telrilio.pros.utils

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class BinaryFile(private val fileName: String) {

    private var opened = false
    private var failed = false

    private var input: InputStream? = null
    private var output: OutputStream? = null

    private var bytesWritten = 0
    private var lastLoggedBytes = 0

    /**
     * Returns true at once if a stream is already open, whichever mode it was opened in, so the
     * write flag only matters on the first successful call.
     */
    fun open(write: Boolean): Boolean {
        if (opened) return true
        if (failed) return false
        try {
            if (write) {
                output = BufferedOutputStream(FileOutputStream(fileName))
                bytesWritten = 0
                lastLoggedBytes = 0
            } else {
                input = BufferedInputStream(FileInputStream(fileName))
            }
        } catch (ex: Exception) {
            AppLogger.logException(ex, "ProBinaryFile file open error " + fileName)
            failed = true
            return false
        }
        opened = true
        return true
    }

    fun writeBlock(block: ByteArray, size: Int) {
        if (!open(true)) return
        // An empty block is skipped even when size is positive.
        if (block.isEmpty()) return
        // copyOf truncates or zero-pads to exactly size bytes, so with a 4096-byte buffer and size
        // 100 only 100 bytes are written, matching the count added to bytesWritten.
        val b = block.copyOf(size)
        try {
            output!!.write(b)
            bytesWritten += size
            // Log progress roughly every 500000 bytes.
            if (bytesWritten - lastLoggedBytes > 500000) {
                lastLoggedBytes = bytesWritten
                AppLogger.debug("Written " + lastLoggedBytes + " bytes to " +
                        fileName + ", block size " + size)
            }
        } catch (ex: Exception) {
            AppLogger.logException(ex, "ProBinaryFile write block error " + fileName)
            // A write failure closes the file for writing: open() then returns false, so later
            // blocks are not appended after the lost one.
            opened = false
            failed = true
        }
    }

    // After closing, the file cannot be opened again.
    fun close() {
        opened = false;
        failed = true;
        // Each stream is closed in its own try, so a failure while closing the input still lets
        // the output be flushed and closed.
        try {
            if (input != null) {
                input!!.close()
                input = null
            }
        } catch (ex: Exception) {
            AppLogger.logException(ex, "ProBinaryFile close input file error " + fileName)
        }
        try {
            if (output != null) {
                output!!.close()
                output = null
            }
        } catch (ex: Exception) {
            AppLogger.logException(ex, "ProBinaryFile close output file error " + fileName)
        }
    }
}
