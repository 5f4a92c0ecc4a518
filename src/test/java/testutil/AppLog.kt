package testutil

import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.FileUtils
import java.io.File

/**
 * The app's log as the tests read it. AppLogger keeps its file open in static state, which
 * Robolectric keeps from one test's application to the next: close() lets the next application
 * start its own log.
 */
object AppLog {
    fun text(): String {
        AppLogger.flush()
        return (1..8).map { File(FileUtils.getLogFilePath(it)) }.filter { it.exists() }.joinToString("\n") { it.readText() }
    }

    fun close() {
        AppLogger::class.java.getDeclaredField("logOpen").apply { isAccessible = true }.setBoolean(null, false)
    }
}
