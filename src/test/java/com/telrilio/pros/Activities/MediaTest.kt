/*
 * Robolectric tests that drive the main screen and the picture viewer through their media flows:
 * recording a voice observation, exporting, rotating and importing a picture, choosing it as the
 * project picture, marking a spot on a location picture, taking a camera picture, and downloading
 * another user's thumbnail. listScreen opens the list; its `before` lambda runs after the list
 * exists but before MainActivity is built, so items and server files are in place when the screen
 * first loads. Activities started for a result are not run by Robolectric, so the tests build them
 * from the started intent. Background work is awaited with waitFor polls, and server files are
 * keys of `server.s3` in bucket/folder/name form.
 */
package com.telrilio.pros.Activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Environment
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import app.sync.ItemList
import app.sync.ProsItem
import com.telrilio.pros.pros.sanelin.ViewIds
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.FileUtils
import com.telrilio.pros.utils.MarkerImageView
import com.telrilio.pros.utils.FileUtils.FolderType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboCursor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import testutil.AppLog
import testutil.Screen
import testutil.Screen.idle
import testutil.Screen.rowTexts
import testutil.Screen.rows
import testutil.ScreenTest
import testutil.StandIn
import testutil.StandIn.pm
import testutil.StandIn.server
import testutil.StandIn.waitFor
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediaTest : ScreenTest() {
    /**
     * Set only by listScreen; items() and the helpers read it, so listScreen must run first or the
     * lateinit access throws.
     */
    private lateinit var list: ItemList

    /** Matti's opened list in Koulu, with the service bound as the main screen binds it. */
    private fun listScreen(before: () -> Unit = {}): MainActivity {
        // The list is stored before `before` runs, so helpers called there, like picture(), can
        // use `list.id`.
        list = mattisRound("role_admin", "SPT_MAIN_LOOP_MS" to 50L, "SPT_WAIT_FOR_FILE_MODE_MS" to 200L)
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        // The file provider keeps the folders of the first app of this process: this test's app has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Runs once the list exists and the file provider cache is empty, and before the activity
        // is created.
        before()
        // The OBJ_ID extra makes the screen open this list; setup() takes the activity through
        // create, start and resume.
        return Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("OBJ_ID", list.id)).setup().get()
    }

    /**
     * Writes a w x h JPEG, making parent folders as needed; tests later decode these sizes, e.g.
     * the default 400x200, to tell files apart.
     */
    private fun jpeg(file: File, w: Int = 400, h: Int = 200) {
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Only every fourth pixel in each direction gets a colour, so the picture is not uniform;
        // or-ing in 0xff000000 sets the alpha byte, making those pixels opaque.
        for (x in 0 until w step 4) for (y in 0 until h step 4) bitmap.setPixel(x, y, (x * 613 + y * 997) or 0xff000000.toInt())
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /**
     * Reads the list's items from the database on each call, so it reflects whatever the
     * background work has saved by then.
     */
    private fun items() = pm.dbHelper.getProjectItems(list.id).map { ProsItem(pm.dbHelper, it) }

    /** Waits until the row's picture is a loaded bitmap, not the wait picture. */
    private fun waitForPicture(act: MainActivity, row: () -> Int) = waitFor("the picture in the row") {
        // Each poll advances the main looper by 250 ms, so picture loads posted to it get
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        // getOrNull and the safe calls turn a row that isn't shown yet into null, which fails this
        // poll instead of throwing.
        val d = rows(act).getOrNull(row())?.findViewById<ImageView>(R.id.itemPicture)?.drawable
        // The wait picture is also a BitmapDrawable, so only its resource id tells it apart from a
        // loaded picture.
        d is BitmapDrawable && shadowOf(d).createdFromResId != R.drawable.wait
    }

    @Test
    fun voiceObservationFromTheMicrophoneGetsItsTextAndPlays() {
        StandIn.speakTone()
        val act = listScreen()
        val mic = act.findViewById<View>(R.id.edit_menu_mic)
        mic.performClick()
        // The first click starts recording and adds a row with a waiting text; the row text is
        // passed as the message so a failure shows it.
        assertTrue(rowTexts(act)[0], rowTexts(act)[0].startsWith("[Odotetaan puhetta tekstiksi…]"))
        // The recording runs for a real second before the second click stops it and leaves exactly
        // one item.
        Thread.sleep(1000)
        mic.performClick()
        val item = items().single()
        // The transcript has arrived once the item's speech_to_text_pending attribute reads "n".
        waitFor("the transcript") { pm.findItem(item.id)!!.getStr("speech_to_text_pending") == "n" }
        idle()
        val text = pm.findItem(item.id)!!.text
        assertTrue(text, text.startsWith("puhetta "))
        // The row updates after the database, so each poll idles the screen before reading it.
        waitFor("the text in the row") { idle(); rowTexts(act)[0].contains(text) }

        // The sound plays from the observation's editor.
        val wav = pm.findItem(item.id)!!.localSoundPathName(false)
        // Registers a 1000 ms sound for the share URI the app builds for this file, so the shadow
        // player can open that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(act, FileUtils.grantShareUri(act, File(wav))), ShadowMediaPlayer.MediaInfo(1000, 0))
        rows(act)[0].findViewById<View>(R.id.menuIcon).performClick()
        idle()
        // The row's menu opens a bottom dialog tagged ProsBottomDialog; its edit action shows the
        // editor in detail_container.
        act.supportFragmentManager.findFragmentByTag("ProsBottomDialog")!!.view!!.findViewById<View>(R.id.actionEdit).performClick()
        val editor = act.supportFragmentManager.findFragmentById(R.id.detail_container)!!.view!!
        editor.findViewById<View>(R.id.playSound).performClick()
        // Playback is checked through the log: the player gets a file provider content URI, not a
        // file path.
        assertTrue(AppLog.text().contains("ProsPlayer::play() [content://com.telrilio.pros.sanelin.fileProvider/"))
        assertFalse(AppLog.text().contains("Error in playing"))
        // The chosen sound mode stands out.
        val soundOnly = editor.findViewById<RadioButton>(ViewIds.rbSoundOnly)
        soundOnly.performClick()
        assertEquals(MainActivity.getPinnedColor(), soundOnly.currentTextColor)
    }

    /** A processed picture of Matti's in the list, 400 x 200, with its thumbnail. */
    private fun picture(): ProsItem = pm.createItem("itm_pict", "", list.id).apply {
        // A photo_state of "send" marks the picture as processed; the rotation and import checks
        // wait for this value to come back.
        putAttr("photo_state", "send")
        pictureFileName(true)
        update()
        // The picture gets the default 400x200 size and the thumbnail 80x40, both at the paths the
        // item reports.
        jpeg(File(localPicturePathName(false)))
        jpeg(File(localThumpNailPathName()), 80, 40)
    }

    /** The picture viewer that a tap on the row opens. */
    private fun viewer(act: MainActivity, row: Int): ShowImageActivity {
        // A tap on the row starts the viewer for a result; it is built here from that intent.
        rows(act)[row].performClick()
        return Robolectric.buildActivity(ShowImageActivity::class.java, shadowOf(act).nextStartedActivityForResult.intent).setup().get()
    }

    /**
     * Decodes the file and gives its size as "WxH", e.g. "400x200".
     */
    private fun size(path: String) = BitmapFactory.decodeFile(path).let { "${it.width}x${it.height}" }

    @Test
    fun pictureViewerRotatesExportsImportsAndMakesTheLocationPicture() {
        lateinit var pict: ProsItem
        val act = listScreen { pict = picture() }
        var view = viewer(act, 0)
        assertEquals("Kuvan muokkaus", view.supportActionBar!!.title)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.linearLayoutImageButs).visibility)

        shadowOf(view).clickMenuItem(R.id.menu_export)
        assertEquals("Kuva kopioitu", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The export lands in the public Pictures folder as prodect_<id>.jpg; equal lengths show
        // the whole file was copied.
        val exported = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "prodect_${pict.id}.jpg")
        assertEquals(File(pict.localPicturePathName(false)).length(), exported.length())

        // Rotation turns the file only on Save.
        shadowOf(view).clickMenuItem(R.id.menu_rotate)
        // After the rotate menu the file is still 400x200; only Save changes it.
        assertEquals("400x200", size(pict.localPicturePathName(false)))
        view.findViewById<View>(R.id.imageSave).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(view).resultCode)
        // Rotation is finished when photo_state is back to "send" and temp_rotate is back to
        // "?#?".
        waitFor("the rotated picture, the rotation done") { pm.findItem(pict.id)!!.let { it.getStr("photo_state") == "send" && it.getStr("temp_rotate") == "?#?" } }
        // A quarter turn of 400x200 gives 200x400.
        assertEquals("200x400", size(pm.findItem(pict.id)!!.localPicturePathName(false)))

        // A picture from the gallery takes the place of the old one.
        view = viewer(act, 0)
        shadowOf(view).clickMenuItem(R.id.menu_import)
        val pick = shadowOf(view).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The gallery picture is 300x200, a size no earlier file has, so its arrival is visible in
        // the decoded size.
        val gallery = File(FileUtils.getFolderPath(FolderType.reports), "gallery.jpg").also { jpeg(it, 300, 200) }
        val uri = Uri.parse("content://com.example.gallery/images/7")
        // The resolver answers the picked URI with a cursor whose DATA column holds the gallery
        // file's path.
        shadowOf(view.contentResolver).setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(MediaStore.Images.Media.DATA)); setResults(arrayOf(arrayOf<Any>(gallery.path))) })
        shadowOf(view).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("the picture from the gallery") { pm.findItem(pict.id)!!.getStr("photo_state") == "send" }
        assertEquals("300x200", size(pm.findItem(pict.id)!!.localPicturePathName(false)))
        // A copy into a folder that isn't there fails.
        assertFalse(FileUtils.copyFile(gallery.path, File(gallery.parentFile, "puuttuu/kopio.jpg").path))
        view.findViewById<View>(R.id.imageCancel).performClick()
        // Cancel after the import ends the viewer with RESULT_CANCELED; the imported file is
        // already in place.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(view).resultCode)

        view = viewer(act, 0)
        shadowOf(view).clickMenuItem(R.id.menu_project_picture)
        // The project picture is set only after the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The project then has exactly one list of type lst_proj_pict with exactly one item, which
        // must share the picture's file_name.
        val locations = pm.dbHelper.getProjLists(pm.currentProject!!.id).single { it.type == "lst_proj_pict" }
        val location = ProsItem(pm.dbHelper, pm.dbHelper.getProjectItems(locations.objectId).single())
        assertEquals(pm.findItem(pict.id)!!.getStr("file_name"), location.getStr("file_name"))
    }

    @Test
    fun locationIsMarkedOnALocationPictureAfterItsDownload() {
        lateinit var plan: ProsItem
        val act = listScreen {
            plan = picture()
            pm.setLocationPicture(plan)
            // Only the thumbnail is here: the picture itself is in the server.
            val file = File(plan.localPicturePathName(false))
            // Uploaded under the images folder and file name, then deleted locally, so the viewer
            // must download it.
            server.s3["example-bucket/" + FileUtils.getFolderName(FolderType.images) + "/" + file.name] = file.readBytes()
            file.delete()
        }
        // The location button opens a dialog listing location pictures to choose from.
        act.findViewById<View>(R.id.edit_menu_location).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Valitse sijaintikuva", shadowOf(dialog).title)
        // Choosing the first row creates an itm_pict_loc item and starts the viewer for it with
        // its id as OBJ_ID.
        rows(Screen.find(dialog.window!!.decorView, RecyclerView::class.java)!!)[0].performClick()
        val location = items().single { it.type == "itm_pict_loc" }
        val started = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(location.id, started.getLongExtra("OBJ_ID", 0))

        val view = Robolectric.buildActivity(ShowImageActivity::class.java, started).setup().get()
        val image = view.findViewById<MarkerImageView>(R.id.imageView)
        // The large wait spinner goes away once the download has finished.
        waitFor("the downloaded picture") { view.findViewById<View>(R.id.waitRefreshLarge).visibility == View.GONE }
        val root = view.window.decorView
        waitFor("the picture on the screen") {
            // Robolectric does not lay out or draw on its own, so each poll measures, lays out and
            // draws at 800x1200 until the view is ready.
            root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 800, 1200)
            image.draw(Canvas(Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888)))
            image.isReady
        }
        // A tap in the middle of the picture marks the location.
        val x = image.width / 2f
        val y = image.height / 2f
        // A down at time 0 and an up 50 ms later at the same point make a single tap.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        image.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
        // Lets the tap's posted work run before Save reads the mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        view.findViewById<View>(R.id.imageSave).performClick()
        val saved = pm.findItem(location.id)!!
        assertEquals("Y", saved.getStr("has_picture_loc"))
        // A tap at the centre gives 0.5 of width and height, saved with four decimals as "0.5000".
        assertEquals("0.5000", saved.getStr("pict_loc_w"))
        assertEquals("0.5000", saved.getStr("pict_loc_h"))
    }

    @Test
    fun cameraPictureIsCompressedShownAndSent() {
        val act = listScreen()
        act.findViewById<View>(R.id.edit_menu_camera).performClick()
        val camera = shadowOf(act).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera intent carries the output URI where the app expects the picture.
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera writes its picture where the app asked.
        jpeg(File(act.filesDir, output.lastPathSegment!!))
        // No result data is sent: the picture is already at the output location.
        shadowOf(act).receiveResult(camera.intent, Activity.RESULT_OK, null)

        val item = items().single()
        assertEquals("itm_pict", item.type)
        waitFor("the compression") { pm.findItem(item.id)!!.getStr("photo_state") == "send" }
        waitForPicture(act) { 0 }
        val name = pm.findItem(item.id)!!.pictureFileName(false)
        // The picture and its thumbnail share the file name, so two server keys end with it once
        // both are sent.
        waitFor("the picture and its thumbnail in the server") { server.s3.keys.count { it.endsWith("/$name") } == 2 }
    }

    @Test
    fun pictureOfAnotherDeviceIsDownloadedIntoItsRow() {
        // The thumbnail is made locally only to have its bytes for the server copy.
        val thumb = File(FileUtils.getFolderPath(FolderType.reports), "other.jpg")
        val act = listScreen {
            jpeg(thumb, 80, 40)
            // The thumbnail is only in the server under the thumbnail folder, so the row has to
            // download it.
            server.s3["example-bucket/" + FileUtils.getFolderName(FolderType.thumps) + "/liisa_1.jpg"] = thumb.readBytes()
            pm.createItem("itm_pict", "", list.id).apply {
                // An "ok" picture by another user with no local files; the list shows it by its
                // thumbnail.
                putAttr("file_name", "liisa_1.jpg"); putAttr("photo_state", "ok"); putAttr("created_by", "Liisa"); update() }
        }
        val local = File(FileUtils.getFolderFilePath(FolderType.thumps, "liisa_1.jpg"))
        waitForPicture(act) { 0 }
        // The downloaded thumbnail has the same length as the one put in the server.
        assertEquals(thumb.length(), local.length())
    }
}
