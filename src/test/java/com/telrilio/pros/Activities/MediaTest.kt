package com.telrilio.pros.Activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import app.sync.ItemList
import app.sync.ProsItem
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.FileUtils
import com.telrilio.pros.utils.FileUtils.FolderType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import testutil.AppLog
import testutil.Screen.idle
import testutil.Screen.project
import testutil.Screen.rowTexts
import testutil.Screen.rows
import testutil.StandIn
import testutil.StandIn.pm
import testutil.StandIn.server
import testutil.StandIn.waitFor
import java.io.File
import java.time.Duration
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private var service: org.robolectric.android.controller.ServiceController<*>? = null
    private lateinit var list: ItemList

    @After
    fun tearDown() {
        service?.destroy()
        ShadowAudioRecord.clearSource()
        pm.enterBackground()
        AppLog.close()
    }

    /** Matti's opened list in Koulu, with the service bound as the main screen binds it. */
    private fun listScreen(before: () -> Unit = {}): MainActivity {
        StandIn.registeredUser("Matti", "SPT_MAIN_LOOP_MS" to 50L, "SPT_WAIT_FOR_FILE_MODE_MS" to 200L)
        service = StandIn.boundService()
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        pm.currentProject = project("Koulu", "Espoo", "role_admin")
        list = pm.newList("Kierros 1").apply { update() }
        before()
        return Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("OBJ_ID", list.id)).setup().get()
    }

    private fun jpeg(file: File, w: Int = 400, h: Int = 200) {
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (x in 0 until w step 4) for (y in 0 until h step 4) bitmap.setPixel(x, y, (x * 613 + y * 997) or 0xff000000.toInt())
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun items() = pm.dbHelper.getProjectItems(list.id).map { ProsItem(pm.dbHelper, it) }

    /** Waits until the row's picture is a loaded bitmap, not the wait picture. */
    private fun waitForPicture(act: MainActivity, row: () -> Int) = waitFor("the picture in the row") {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        val d = rows(act).getOrNull(row())?.findViewById<ImageView>(R.id.itemPicture)?.drawable
        d is BitmapDrawable && shadowOf(d).createdFromResId != R.drawable.wait
    }

    @Test
    fun voiceObservationFromTheMicrophoneGetsItsTextAndPlays() {
        var t = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                val n = minOf(size, 640)
                for (i in 0 until n / 2) {
                    val v = (16384 * sin(2 * Math.PI * 440 * t++ / 16000)).toInt()
                    data[offset + 2 * i] = v.toByte()
                    data[offset + 2 * i + 1] = (v shr 8).toByte()
                }
                try {
                    Thread.sleep(20)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
                return n
            }
        })
        val act = listScreen()
        val mic = act.findViewById<View>(R.id.edit_menu_mic)
        mic.performClick()
        assertTrue(rowTexts(act)[0], rowTexts(act)[0].startsWith("[Odotetaan puhetta tekstiksi…]"))
        Thread.sleep(1000)
        mic.performClick()
        val item = items().single()
        waitFor("the transcript") { pm.findItem(item.id)!!.getStr("speech_to_text_pending") == "n" }
        idle()
        val text = pm.findItem(item.id)!!.text
        assertTrue(text, text.startsWith("puhetta "))
        assertTrue(rowTexts(act)[0], rowTexts(act)[0].contains(text))

        // The sound plays from the observation's editor.
        val wav = pm.findItem(item.id)!!.localSoundPathName(false)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(act, FileUtils.grantShareUri(act, File(wav))), ShadowMediaPlayer.MediaInfo(1000, 0))
        rows(act)[0].findViewById<View>(R.id.menuIcon).performClick()
        idle()
        act.supportFragmentManager.findFragmentByTag("ProsBottomDialog")!!.view!!.findViewById<View>(R.id.actionEdit).performClick()
        act.supportFragmentManager.findFragmentById(R.id.detail_container)!!.view!!.findViewById<View>(R.id.playSound).performClick()
        assertTrue(AppLog.text().contains("ProsPlayer::play() [content://com.telrilio.pros.sanelin.fileProvider/"))
        assertFalse(AppLog.text().contains("Error in playing"))
    }

    @Test
    fun cameraPictureIsCompressedShownAndSent() {
        val act = listScreen()
        act.findViewById<View>(R.id.edit_menu_camera).performClick()
        val camera = shadowOf(act).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera writes its picture where the app asked.
        jpeg(File(FileUtils.getFolderFilePath(FolderType.temp, output.lastPathSegment)))
        shadowOf(act).receiveResult(camera.intent, Activity.RESULT_OK, null)

        val item = items().single()
        assertEquals("itm_pict", item.type)
        waitFor("the compression") { pm.findItem(item.id)!!.getStr("photo_state") == "send" }
        waitForPicture(act) { 0 }
        val name = pm.findItem(item.id)!!.pictureFileName2(false)
        waitFor("the picture and its thumbnail in the server") { server.s3.keys.count { it.endsWith("/$name") } == 2 }
    }

    @Test
    fun pictureOfAnotherDeviceIsDownloadedIntoItsRow() {
        val thumb = File(FileUtils.getFolderFilePath(FolderType.temp, "other.jpg"))
        val act = listScreen {
            jpeg(thumb, 80, 40)
            server.s3["example-bucket/" + FileUtils.getFolderName(FolderType.thumps) + "/liisa_1.jpg"] = thumb.readBytes()
            pm.createItem("itm_pict", "", list.id).apply {
                putAttr("file_name", "liisa_1.jpg"); putAttr("photo_state", "ok"); putAttr("created_by", "Liisa"); update() }
        }
        val local = File(FileUtils.getFolderFilePath(FolderType.thumps, "liisa_1.jpg"))
        waitForPicture(act) { 0 }
        assertEquals(thumb.length(), local.length())
    }
}
