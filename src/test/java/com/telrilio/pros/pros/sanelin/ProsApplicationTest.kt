/*
 * Robolectric tests that the application named in the manifest, ProsApplication, starts with its
 * folders, database and shared manager in place, and that an activity going to the background and
 * back reaches ProsManager. Both tests check the lines that AppLog has collected. AppLog is closed
 * after each test.
 */
package com.telrilio.pros.pros.sanelin

import android.app.Activity
import android.os.Looper
import com.telrilio.pros.utils.FileUtils
import com.telrilio.pros.utils.FileUtils.FolderType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.AppLog
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ProsApplicationTest {
    @After
    fun closeLog() = AppLog.close()

    @Test
    fun startsThroughTheManifest() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is ProsApplication)
        // Each folder type except temp must exist as a directory once the application has started.
        for (f in FolderType.values().filter { it != FolderType.temp })
            assertTrue(f.name, File(FileUtils.getFolderPath(f)).isDirectory)
        assertNotNull(ProsApplication.sharedManager)
        assertTrue(app.getDatabasePath("sqlite.db").exists())
        assertTrue(AppLog.text().contains("ProsApplication created"))
    }

    @Test
    fun backgroundAndBackReachTheManager() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(AppLog.text().contains("ProsManager.enterForeground"))
        activity.pause().stop()
        // Stopping the activity does not log enterBackground at once; the line appears only after
        // a second of main-looper time has passed.
        assertFalse(AppLog.text().contains("ProsManager.enterBackground"))
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertTrue(AppLog.text().contains("ProsManager.enterBackground"))
        activity.start()
        // Starting the activity again logs enterForeground a second time, so two lines are
        // expected in total.
        assertEquals(2, Regex("ProsManager.enterForeground").findAll(AppLog.text()).count())
    }
}
