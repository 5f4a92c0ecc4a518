/*
 * Runs sync and file transfer end to end against StandIn's server, whose projects, objects,
 * answers and s3 map the tests seed and inspect. Each test registers a user, then either starts a
 * FileTransferManager itself or binds the service, and then puts the app in the foreground. It
 * then polls with waitFor until the effect shows up in the local database, on the server, in
 * AppLog's text or among the broadcast intents. A transfer manager started here is stopped after
 * the test.
 */
package app.sync

import android.content.Intent
import app.storage.cloud.S3FileTransfer
import com.beust.klaxon.JsonObject
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.pros.services.FileInQueue
import com.telrilio.pros.pros.services.FileTransferManager
import com.telrilio.pros.utils.FileUtils
import com.telrilio.pros.utils.FileUtils.FolderType
import com.telrilio.pros.utils.SqliteDBHelper.DBfile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.AppLog
import testutil.Screen.rowTexts
import testutil.ScreenTest
import testutil.StandIn
import testutil.StandIn.pm
import testutil.StandIn.server
import testutil.StandIn.waitFor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SyncTest : ScreenTest() {
    private val app = RuntimeEnvironment.getApplication()
    private var transfers: FileTransferManager? = null

    /** The transfer queue as ProsService runs it. */
    private fun startTransfers() {
        // The manager is registered with pm before it starts, and it is kept in a field so that
        // stopTransfers and the direct downLoadFile call can reach it.
        transfers = FileTransferManager(app).also { pm.setFileTransferManager(it); it.start() }
    }

    @After
    fun stopTransfers() {
        transfers?.stop()
    }

    /**
     * Returns null until the external id has a local id and that id has an object row. waitFor
     * polls this to see a project arrive.
     */
    private fun localProject(ext: String): ProjectSearch? =
        pm.dbHelper.getLocalId(ext)?.let { id -> pm.dbHelper.getObject(id)?.let { ProjectSearch(pm.dbHelper, it) } }

    @Test
    fun roundTrip() {
        val user = "Round"
        val projectExt = server.addProject("Kohde 1", mapOf(user to "role_admin"))
        // An item that another device made in the project's list.
        val listExt = "L${System.nanoTime()}"
        val now = System.currentTimeMillis()
        server.putObject(projectExt, JsonObject(mutableMapOf("id" to listExt, "obj_type" to "lst", "obj_state" to "ACT",
            "project_id" to projectExt, "text" to "Raportti", "updated_ms" to now, "created_ms" to now, "sort_order" to now)))
        // The item's external id extends the list's external id with a suffix, the same
        // list-then-device-then-id shape that objExtId builds.
        server.putObject(projectExt, JsonObject(mutableMapOf("id" to "${listExt}_other_1", "obj_type" to "itm_obs", "obj_state" to "ACT",
            "project_id" to projectExt, "text" to "Toisen laitteen havainto", "updated_ms" to now, "created_ms" to now,
            "sort_order" to now, "updated_by" to "Other")))
        StandIn.registeredUser(user)
        startTransfers()
        StandIn.foreground()

        waitFor("the project and its list arrive") { localProject(projectExt) != null && pm.dbHelper.getLocalId("${listExt}_other_1") != null }
        val project = localProject(projectExt)!!
        assertEquals("Kohde 1", project.text)
        assertEquals("role_admin", project.getRole())
        val other = pm.findItem(pm.dbHelper.getLocalId("${listExt}_other_1")!!)!!
        assertEquals("Toisen laitteen havainto", other.text)
        waitFor("the screens are told") {
            // The test waits for a synchReadyAction whose itemIdExtra is 0. The default of -1
            // keeps a broadcast without the extra from matching.
            shadowOf(app).broadcastIntents.toTypedArray().any { it.action == SyncParser.synchReadyAction && it.getLongExtra(SyncParser.itemIdExtra, -1) == 0L }
        }

        // An observation made on this device reaches the stand-in, and comes back marked sent.
        pm.currentProject = project
        val list = pm.getListById(pm.dbHelper.getLocalId(listExt)!!, app, false)!!
        val obs = pm.createItem("itm_obs", "Vuoto katossa", list.id)
        waitFor("the observation reaches the server") { server.getObject(obs.objExtId()) != null }
        assertEquals("Vuoto katossa", server.getObject(obs.objExtId())!!["text"])
        assertEquals("Round", server.getObject(obs.objExtId())!!["updated_by"])
        // isInServer turns to "Y" only after the upload comes back, and after that no update is
        // left pending.
        waitFor("the observation is marked in the server") { pm.findItem(obs.id)!!.obj.isInServer == "Y" }
        assertEquals(0L, pm.pendingUpdateCount())
    }

    @Test
    fun nothingNewAnswersNop() {
        val user = "Nop"
        server.addProject("Kohde 2", mapOf(user to "role_reader"))
        // A 300 ms AWS_PERIOD_SYNCH_ALL_MS lets a second sync follow soon after the first.
        StandIn.registeredUser(user, "AWS_PERIOD_SYNCH_ALL_MS" to 300L)
        // answers is cleared so that only answers produced during this test are counted.
        server.answers.clear()
        startTransfers()
        StandIn.foreground()
        // The first sync brings the project; the next, with nothing new, ends without a download.
        waitFor("a nop answer") { server.answers.contains("nop") }
        waitFor("the sync ended") { AppLog.text().contains("http completed nop, no file to DL") }
        // Exactly one "Synch-DL" line means the first sync downloaded its reply and the nop sync
        // did not download.
        assertEquals(1, Regex("Synch-DL\n").findAll(AppLog.text()).count())
    }

    @Test
    fun tableAgeChangeStartsSync() {
        val user = "Age"
        val projectExt = server.addProject("Kohde 3", mapOf(user to "role_admin"))
        // A 200 ms AWS_PERIOD_POLL_SERVER_AGE_MS makes the server's age be checked often enough to
        // notice the new list within the wait.
        StandIn.registeredUser(user, "AWS_PERIOD_POLL_SERVER_AGE_MS" to 200L)
        service = StandIn.boundService()
        StandIn.foreground()
        waitFor("the project arrives") { localProject(projectExt) != null }
        pm.currentProject = localProject(projectExt)
        // The project's lists are open on the main screen.
        val act = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("LIST_KIND", "eLists")).setup().get()
        val answers = server.answers.size
        // Nothing else would sync for the next 180 s.
        Thread.sleep(1000)
        val now = System.currentTimeMillis()
        server.putObject(projectExt, JsonObject(mutableMapOf("id" to "LAGE$now", "obj_type" to "lst", "obj_state" to "ACT",
            "project_id" to projectExt, "text" to "Uusi", "updated_ms" to now, "created_ms" to now, "sort_order" to now)))
        waitFor("the new list arrives") { pm.dbHelper.getLocalId("LAGE$now") != null }
        // More answers than before the change show that a sync ran because of it.
        assertTrue(server.answers.size > answers)
        // The new list must also show up as a row on the screen that is already open, not only in
        // the database.
        waitFor("its row") { rowTexts(act).any { it.contains("Uusi") } }
    }

    @Test
    fun mediaFileUpAndDownAndRetried() {
        StandIn.registeredUser("Media")
        val images = FileUtils.getFolderDirName(FolderType.images)
        val file = File(FileUtils.getFolderFilePath(FolderType.images, "pic.jpg"))
        // 3000 bytes of a repeating pattern, so the uploaded copy can be compared byte for byte.
        file.writeBytes(ByteArray(3000) { it.toByte() })
        // The stand-in is down while the picture is first sent.
        server.stop()
        // The row starts as not in the server, which the check after the failed try confirms.
        pm.dbHelper.insertFile(DBfile(0, 1, images, "pic.jpg", "pic.jpg", 3000, 0, 0, 0, "n", "Y", "C"))
        startTransfers()
        waitFor("a failed try") { AppLog.text().contains("PutFileSynch() - failed") }
        assertEquals("n", pm.dbHelper.getFile(images, "pic.jpg")!!.isInServer)
        server.start()
        waitFor("the upload") { pm.dbHelper.getFile(images, "pic.jpg")!!.isInServer == "Y" }
        // The object key is the bucket, then the folder name, then the file name.
        assertTrue(server.s3["example-bucket/Images/pic.jpg"]!!.contentEquals(file.readBytes()))
        // A put that fails leaves the stored copy in place.
        val s3 = S3FileTransfer(app, false)
        // Uploading a file that does not exist returns a negative number and leaves the existing
        // object in place.
        assertTrue(s3.uploadFile(FileUtils.getFolderFilePath(FolderType.images, "gone.jpg"), "Images/pic.jpg") < 0)
        assertTrue(server.s3.containsKey("example-bucket/Images/pic.jpg"))

        file.delete()
        // isLocal is set to "n" so that the download shows when it turns to "Y".
        pm.dbHelper.updateFileLocalStatus(images, "pic.jpg", "n")
        transfers!!.downLoadFile(0, 1, FolderType.images, "pic.jpg", "pic.jpg", true, false, FileInQueue.TrackingMode.updateStatusDB)
        waitFor("the download") { pm.dbHelper.getFile(images, "pic.jpg")!!.isLocal == "Y" }
        assertEquals(3000L, file.length())
        waitFor("the screens are told") { shadowOf(app).broadcastIntents.toTypedArray().any { it.action == FileTransferManager.fileReadyAction } }
        // A key given with a leading slash deletes the same object.
        assertTrue(s3.deleteFile("/Images/pic.jpg"))
        assertNull(server.s3["example-bucket/Images/pic.jpg"])
    }

    @Test
    fun failedReplyDownloadIsRetried() {
        val user = "Retry"
        val projectExt = server.addProject("Kohde 4", mapOf(user to "role_admin"))
        StandIn.registeredUser(user, "AWS_DELAY_SYNCH_UL_RETRY_MS" to 2000L)
        val before = server.s3.keys.toSet()
        startTransfers()
        StandIn.foreground()
        // The reply arrives empty the first time it is fetched, and whole on the retry.
        val end = System.currentTimeMillis() + 20000
        var key: String? = null
        while (key == null && System.currentTimeMillis() < end)
            key = server.s3.keys.firstOrNull { it.startsWith("example-bucket/SynchDL2/") && it !in before }
        // put returns the previous body, which is kept so that the empty body can be replaced with
        // it for the retry.
        val reply = server.s3.put(key ?: throw AssertionError("No reply file"), ByteArray(0))!!
        waitFor("a failed fetch") { AppLog.text().contains("Synch-Retry synch file DL") }
        // The whole reply is restored after the failed fetch is logged, so the retry, 2000 ms
        // later by AWS_DELAY_SYNCH_UL_RETRY_MS, finds it.
        server.s3[key] = reply
        waitFor("the project arrives on the retry") { localProject(projectExt) != null }
    }
}
