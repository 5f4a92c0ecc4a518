/*
 * Tests ProsService's speech-to-text path, the AudioBuffer on its own, and the processing of a
 * picture. setUp registers a user with speech timing settings, creates a project and a list, calls
 * StandIn.speakTone, sets the speech server's latency, creates the service, starts its speech
 * connection and adds a listener that collects the ids of changed items in transcribed. Because
 * the service works asynchronously, each test polls with waitFor on transcribed, on item
 * attributes, on file records and on server.s3. tearDown destroys the service and clears the
 * recorded audio source.
 */
package com.telrilio.pros.pros.services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.sync.ProjectSearch
import app.sync.ProsItem
import com.telrilio.pros.utils.FileUtils
import com.telrilio.pros.utils.FileUtils.FolderType
import com.telrilio.pros.utils.SqliteDBHelper.DBobj
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import testutil.AppLog
import testutil.StandIn
import testutil.StandIn.pm
import testutil.StandIn.server
import testutil.StandIn.waitFor
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class ProsServiceTest {
    private lateinit var controller: ServiceController<ProsService>
    /**
     * A getter, so each use reads controller.get() again.
     */
    private val service get() = controller.get()
    private lateinit var list: DBobj
    /** The items whose transcript the service has saved, as its listeners are told. */
    private val transcribed = java.util.concurrent.ConcurrentHashMap.newKeySet<Long>()

    @Before
    fun setUp() {
        // Timing settings are passed with the user as Long values, with names ending in _MS.
        StandIn.registeredUser("Puhuja", "SPT_MAX_TIME_TO_DECODE_FILE_MS" to 1500L, "SPT_WAIT_AFTER_FAILED_MS" to 300L,
            "SPT_MAIN_LOOP_MS" to 50L, "SPT_WAIT_FOR_FILE_MODE_MS" to 200L)
        val project = pm.dbHelper.insertObj(DBobj(0, 0, "prj", "ACT", "Kohde", 0, 0, 0, "Y"), true)
        pm.currentProject = ProjectSearch(pm.dbHelper, project)
        list = pm.dbHelper.insertObj(DBobj(project.objectId, 0, "lst", "ACT", "Raportti", 0, 0, 0, "Y"), true)
        StandIn.speakTone()
        // Each reply from the speech server is delayed by 300 ms.
        server.speech.latencyMs = 300
        controller = Robolectric.buildService(ProsService::class.java).create()
        // The connection is started here, and each test waits for isSpeechReady() before
        // recording.
        service.initSpeechService()
        service.addSpeechToTextListener(object : ProsService.Listener {
            override fun onItemChanged(itemId: Long) { transcribed.add(itemId) }
        })
    }

    @After
    fun tearDown() {
        controller.destroy()
        ShadowAudioRecord.clearSource()
        AppLog.close()
    }

    private fun voiceItem(): ProsItem {
        val item = pm.createItem("itm_obs", "", list.objectId)
        // The item is marked as having audio that still needs a transcript, and update() stores
        // both marks.
        item.putAttr("speech_to_text_pending", "Y")
        item.putAttr("has_audio", "Y")
        item.update()
        return item
    }

    private fun record(item: ProsItem, realtime: Boolean) {
        // About one second of audio is recorded. The flag decides rec_rt, which is "Y" for true
        // and "n" for false, as the tests below show.
        service.startAudioRec(item, realtime)
        Thread.sleep(1000)
        service.stopAudioRec()
    }

    @Test
    fun voiceItemGetsTranscriptAndSoundQueued() {
        waitFor("the speech service connects") { service.isSpeechReady() }
        val item = voiceItem()
        record(item, true)
        waitFor("the transcript") { item.id in transcribed }
        val saved = pm.findItem(item.id)!!
        // The duration must read 0.0 to 1.9 seconds and the volume must be a two-digit number
        // starting with 3.
        assertTrue(saved.text, saved.text.matches(Regex("puhetta [01]\\.\\d sekuntia voimakkuus 3\\d prosenttia\\.")))
        assertEquals("Y", saved.getStr("rec_rt"))
        val wav = saved.soundFileName(false)
        // A WAV header takes 44 bytes, so a longer file holds sound data.
        assertTrue(File(saved.localSoundPathName(false)).length() > 44)
        waitFor("the sound upload") { pm.dbHelper.getFile(FileUtils.getFolderDirName(FolderType.sounds), wav)?.isInServer == "Y" }
        // The uploaded sound is expected under the Sounds prefix in the bucket.
        assertTrue(server.s3.containsKey("example-bucket/Sounds/$wav"))
    }

    @Test
    fun wholeFileDecode() {
        waitFor("the speech service connects") { service.isSpeechReady() }
        val item = voiceItem()
        record(item, false)
        waitFor("the transcript") { item.id in transcribed }
        val saved = pm.findItem(item.id)!!
        assertEquals("n", saved.getStr("rec_rt"))
        // "0" means the whole-file decode succeeded on the first try.
        assertEquals("0", saved.getStr("decode_retry"))
        assertTrue(saved.text, saved.text.startsWith("puhetta "))
    }

    @Test
    fun failedSpeechCallLeavesItemPendingAndRetries() {
        waitFor("the speech service connects") { service.isSpeechReady() }
        // Only the next speech call fails, and failNext counts back down to 0.
        server.speech.failNext = 1
        val item = voiceItem()
        record(item, false)
        waitFor("the failed call") { server.speech.failNext == 0 && AppLog.text().contains("SPEECH TO TEXT FAILED") }
        assertEquals("Y", pm.findItem(item.id)!!.getStr("speech_to_text_pending"))
        waitFor("the retry") { item.id in transcribed }
        assertEquals("n", pm.findItem(item.id)!!.getStr("speech_to_text_pending"))
        // The single failed call leaves decode_retry at "1" after the retry succeeds.
        assertEquals("1", pm.findItem(item.id)!!.getStr("decode_retry"))
        assertTrue(pm.findItem(item.id)!!.text.startsWith("puhetta "))
    }

    @Test
    fun bufferTakesChunksAgainAfterAnOverflowedItemIsReleased() {
        val buffer = AudioBuffer()
        val item = voiceItem()
        buffer.startRecording(item)
        // 200 chunks of 640 bytes, 128000 bytes in all, leave the buffer full.
        repeat(200) { buffer.writeChunk(ByteArray(640), 640) }
        assertTrue(buffer.isFull)
        buffer.stopRecording()
        // The item, decoded from its file after the overflow, is released: the next one is buffered.
        assertTrue(buffer.resetIfCurrent(item))
        buffer.startRecording(voiceItem())
        buffer.writeChunk(ByteArray(640), 640)
        // After the reset the buffer takes a new chunk and gives back all 640 bytes.
        assertEquals(640, buffer.readNextChunk()?.size)
        buffer.stopRecording()
    }

    @Test
    fun pictureCompressedRotatedThumbnailedAndQueued() {
        val item = pm.createItem("itm_pict", "", list.objectId)
        val source = File(FileUtils.getFolderFilePath(FolderType.temp, "camera.jpg"))
        source.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        // ORing 0xff000000 makes each pixel fully opaque.
        for (x in 0 until 400) for (y in 0 until 200) bitmap.setPixel(x, y, (x * 613 + y * 997) or 0xff000000.toInt())
        FileOutputStream(source).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        item.putAttr("tmp_path", source.path)
        // The 90-degree rotation turns the 400×200 source into the 200×400 picture checked below.
        item.putAttr("temp_rotate", "90")
        item.update()

        pm.processImage(item, source.path)
        waitFor("the compression and the thumbnail") {
            // The wait ends once photo_state is "send" and the thumbnail file is not empty.
            pm.findItem(item.id)!!.getStr("photo_state") == "send" && File(item.localThumpNailPathName()).length() > 0
        }
        val done = pm.findItem(item.id)!!
        val picture = BitmapFactory.decodeFile(done.localPicturePathName(false))
        assertEquals(200, picture.width)
        assertEquals(400, picture.height)
        val name = done.pictureFileName(false)
        waitFor("the upload") {
            // Both the full picture and the thumbnail must be marked as on the server under the
            // same file name.
            listOf(FolderType.images, FolderType.thumps).all { pm.dbHelper.getFile(FileUtils.getFolderDirName(it), name)?.isInServer == "Y" }
        }
        assertTrue(server.s3.containsKey("example-bucket/ThumpNail/$name"))
    }
}
