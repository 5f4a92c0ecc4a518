/*
 * Shows one stored item's picture in a zoomable marker view and lets the user rotate it, replace
 * it from the gallery, export it to the public Pictures folder and mark a blinking location point
 * on it. onCreate finds the item from the OBJ_ID extra, onStart loads its file (or requests a
 * download), registers the file-ready receiver and starts the marker timer, and onStop undoes
 * those steps. The marker is held in middleLocation in image pixels and stored on the item as
 * relative 0..1 attributes. A rotation stays a pending display orientation until onSaveClicked
 * applies it through startRotateProcess, and Back, Up, Cancel and Save all end in finishNoActions.
 */
package com.telrilio.pros.Activities

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import com.davemorrissey.labs.subscaleview.ImageSource
import app.sync.ProsItem
import app.sync.ProsManager
import com.telrilio.pros.pros.sanelin.ProsApplication
import com.telrilio.pros.pros.sanelin.ViewIds
import com.telrilio.pros.pros.services.FileTransferManager
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.FileUtils
import com.telrilio.pros.utils.MarkerImageView
import java.util.Locale
import java.util.Timer
import org.jetbrains.anko.alert

class ShowImageActivity : AppCompatActivity() {

    /**
     * Registered in onStart and unregistered in onStop for FileTransferManager.fileReadyAction, so
     * those two calls must stay paired.
     */
    private val fileTransferReceiver = ShowImageReceiver(this)

    /**
     * Set in onCreate from the OBJ_ID extra and read again after image processing; most methods
     * dereference it with !!, so they assume the extras were present.
     */
    internal var selItem : ProsItem? = null

    /**
     * Full path of the displayed picture: set in onStart, replaced when processing returns a new
     * file name, and used as the source for export.
     */
    private var fileName : String? = null

    /**
     * Taps add markers only while this is true; it starts from the "edit" extra and is flipped by
     * the edit menu item.
     */
    private var editMode = false

    private var displayActive = false   // Used by timer code to detect active activity

    private var currentVisible = false  // Marker visible

    private var showingMarker = false

    /**
     * Created in onStart and cancelled in onStop, so a new timer exists for each visible period.
     */
    private var markerTimer : Timer? = null

    /**
     * Kept from onCreateOptionsMenu so menuToggleEdit can refresh the items; stays null until the
     * menu is created.
     */
    private var menu :Menu? = null

    /**
     * Pending rotation, one of 0, 90, 180 or 270; it only changes the display until Save applies
     * it to the file.
     */
    private var rotateDegrees :Int = 0

    /**
     * Pixel size of the picture as read from the file header; isValid stays false until a read
     * succeeds, and the marker methods do nothing while it is false.
     */
    data class PictureData (
        var isValid : Boolean = false,
        var width : Float = 0F,
        var height : Float = 0F
    )

    private  var pictureData = PictureData()


    /**
     *  middle location of picture in image coords (0 - width / height values)
     */
    private val middleLocation = PointF()


    /**
     * Request code that onActivityResult matches to route the gallery pick.
     */
    private val REQUEST_IMAGE_GALLERY = 120                 // Mobile image from gallery
    private val REFRESH_PERIOD_MS = 600L // Marker blink period


    /**
     * Called after user has selected an image from gallery
     */
    private fun startCompress(pathName: String) {
        // The old name is read before deleteMedia so the log line can show old and new names.
        val origPictName = selItem!!.getStr("file_name")
        selItem!!.deleteMedia()
        selItem!!.update()

        val newFileName = pm.processImage(selItem!!, pathName)
        if (newFileName == null) {
            notifyAndConfirm("Virhe", "Kuvan tallennus epäonnistui")
        } else {
            fileName = newFileName

            AppLogger.debug("IMG EDIT Image from gallery $origPictName -> $fileName")

            // shouldExist is true, so a file that is not there yet shows the progress bar instead
            // of an error alert.
            setPictureFromFile(fileName, true)
        }

        // Runs whether or not processing succeeded: the item is read again with the file name
        // that processing gave it.
        selItem = pm.findItem(selItem!!.id)
    }

    /**
     * Looked up from the application's shared manager on every access rather than cached.
     */
    private val pm : ProsManager get() { return ProsApplication.sharedManager }


    /**
     * False when no item is loaded; lowercasing makes the check case-insensitive, so "a.JPG"
     * counts. The rotate menu item is hidden unless this is true.
     */
    private val isJpg : Boolean get() {
        val objLocal = selItem ?: return false
        return (objLocal.getStr("file_name").toLowerCase().endsWith(".jpg"))
    }


    /**
     * Checks a copy of the item, and throws if no item is loaded.
     */
    private val isLocationPicture : Boolean get() = pm.isLocationObj(selItem!!.copyObject())

    /*
    Menu functions
     */


    private fun menuExportImage() {
        // Builds the export target from the item id, e.g. id 42 becomes prodect_42.jpg in the
        // public Pictures directory.
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
        val exportName = "prodect_" + selItem?.id + ".jpg"
        val dstFullName = "$dir/$exportName"

        if (addImageToGallery(dstFullName)) {
            notifyAndConfirm("Kuva kopioitu", "$exportName talletettu galleria albumiin ${Environment.DIRECTORY_PICTURES}")
        } else {
            notifyAndConfirm("Virhe", "Kuvan vienti galleriaan epäonnistui")
        }
    }


    private fun menuRotate() {
        // Steps 0 -> 90 -> 180 -> 270 -> 0.
        rotateDegrees += 90
        if (rotateDegrees >= 360) {
            rotateDegrees = 0
        }
        // Reloading rereads the unrotated file size and restores middleLocation from the stored
        // relative values, so the saved x and y below are in unrotated pixels.
        setPictureFromFile(fileName, true)

        val savedX = middleLocation.x
        val savedY = middleLocation.y

        // Turns the point clockwise with the picture: a 4000x3000 picture with the marker at
        // (1000, 500) gives (3000 - 500, 1000) = (2500, 1000) at 90 degrees; at 0 the restored
        // point is kept.
        when (rotateDegrees) {
            90 -> {
                middleLocation.x = pictureData.height - savedY
                middleLocation.y = savedX
            }

            180 -> {
                middleLocation.x = pictureData.width - savedX
                middleLocation.y = pictureData.height - savedY
            }
            270 -> {
                middleLocation.x = savedY
                middleLocation.y = pictureData.width - savedX
            }
        }
        // At 90 and 270 the sizes are swapped, so pictureData describes the picture as displayed
        // until the next load reads it again.
        if ((rotateDegrees % 180) != 0 ) {
            val tmp = pictureData.width
            pictureData.width = pictureData.height
            pictureData.height = tmp
        }
    }


    private fun menuToggleEdit() {
        editMode = !editMode
        // editMode changed => menu state must be updated
        menu?.let { updateMenuState(it) }
    }


    private fun restoreLocation() {
        if (!pictureData.isValid)
            return

        // Missing attributes default to 0, which puts the marker at the top-left corner; e.g. 0.25
        // on a width of 4000 gives x = 1000.
        val relX = selItem!!.getStrToFloat("pict_loc_w", 0F)
        val relY = selItem!!.getStrToFloat("pict_loc_h", 0F)

        // X and Y are stored in relative location, calculate them based on WH values
        middleLocation.x = relX * pictureData.width
        middleLocation.y = relY * pictureData.height
    }


    fun menuProjectPicture() {
        if (selItem != null) {
            // Asks for confirmation first; nothing happens while no item is loaded.
            this.alert("Valitsetko kuvan sijaintikuvaksi", "Vahvista valinta", ImageChooserDialog(this)
            ).show()
        }
    }


    /**
     * Apply the pending rotation to the picture, called on save
     */
    private fun startRotateProcess() : Boolean {
        // Processing reads from this copy, since the displayed file's media is deleted before
        // processing runs.
        val localPath = selItem!!.localPicturePathName(false)
        val origTempFile = selItem!!.getOriginalTempPicturePathName(false)
        val ok  =   FileUtils.copyFile(localPath, origTempFile)

        if (!ok) {
            notifyAndConfirm("Virhe", "Kuvan kopiointi epäonnistui")
            // On a copy failure the pending rotation is dropped and the unrotated picture is shown
            // again.
            rotateDegrees = 0
            setPictureFromFile(fileName, true)
            return false
        }

        // Delete existing media before file( name) actually changes
        selItem!!.deleteMedia()

        // Store rotation so that processing the image applies it
        selItem!!.putAttr("temp_rotate", rotateDegrees.toLong())
        // The item is updated so temp_rotate is stored before processImage runs.
        selItem!!.update()

        // An exception is logged and handled like a null result.
        val newFileName: String?  = try {
            pm.processImage(selItem!!, origTempFile)
        } catch (e: Exception) {
            AppLogger.logException(e, "picture processImage() failed")
            null
        }

        // Read again whether or not processing succeeded, so selItem holds what the manager now
        // has.
        selItem = pm.findItem(selItem!!.id)

        if (newFileName  == null) {
            notifyAndConfirm("Virhe", "Kuvan muokkaus epäonnistui")

        } else {

            this.fileName = newFileName

           AppLogger.debug("IMG EDIT Image rotated by $rotateDegrees $localPath -> $fileName")

        }

        // A failed processImage is reported, and the save stops there.
        return newFileName != null
    }


    /**
     *  Open gallery for user to select an image
     */
    private fun startSelectPictureFromGallery() {
        // The pick arrives in onActivityResult under REQUEST_IMAGE_GALLERY.
        startActivityForResult(
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
            REQUEST_IMAGE_GALLERY
        )
        return
    }


    private fun toggleLocation() {
        // Without picture dimensions there is nowhere to place a marker, so blinking is switched
        // off.
        if (!pictureData.isValid ) {
            showingMarker = false
            return
        }

        // Any value other than "Y" counts as off. Switching off clears a drawn pin at once;
        // switching on only sets showingMarker.
        if (selItem!!.getStr("has_picture_loc") == "Y") {
            selItem!!.putAttr("has_picture_loc", "n")
            if (currentVisible) findViewById<MarkerImageView>(ViewIds.imageView).clearPin()
            showingMarker = false
            currentVisible = false
        }  else {
            selItem!!.putAttr("has_picture_loc", "Y")
            showingMarker = true
        }

        // When switching on, this draws the pin at once through showMarker instead of waiting for
        // the next timer tick; when switching off it does nothing because showingMarker is false.
        updateMarker()
    }


    /*
    Menu implementations
     */


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Force portrait mode on small and normal screens
        val screenSize = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL || screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_show_image)

        val toolbar = supportActionBar
        toolbar?.setDisplayHomeAsUpEnabled(true)
        val data = intent.extras
        if (data != null) {
            // getLong gives 0 when the extra is absent.
            val objId = data.getLong("OBJ_ID")
            editMode = data.getBoolean("edit", false)

            // The activity works on the object returned by getOriginal("image edit"), not on the
            // found object itself.
            selItem = pm.findObj(objId)?.getOriginal("image edit") as ProsItem
        }

        // lock the current orientation, unless portrait was forced above
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.show_image, menu)

        // Kept so menuToggleEdit can refresh the items outside onPrepareOptionsMenu.
        this.menu = menu
        return true
    }



    override fun onPrepareOptionsMenu(menu: Menu ): Boolean {
        updateMenuState(menu)
        return super.onPrepareOptionsMenu(menu)
    }


    private fun updateMenuState(menu :Menu) {

        val locationPicture = isLocationPicture

        // Editing is allowed only for a non-location picture with access rights in edit mode
        val disableAll = !(!locationPicture && pm.checkAccess("manageObj", null,  selItem ) && editMode)

        // Picking the item as a location picture is offered only for pictures that are not already
        // one.
        disableMenuItemState(menu, R.id.menu_project_picture, isLocationPicture)


        // If Allow it is => show buttons
        disableMenuItemState(menu, R.id.menu_location, disableAll)
        // Rotation also needs a jpg file.
        disableMenuItemState(menu, R.id.menu_rotate, disableAll || !isJpg)

        // Hidden in edit mode, so edit mode can be entered from the menu but not left from it.
        disableMenuItemState(menu, R.id.menu_edit, isLocationPicture || editMode)


        // The Save/Cancel button bar follows the same rule as the editing menu items.
        if (disableAll)
            findViewById<LinearLayout>(ViewIds.linearLayoutImageButs).visibility = View.GONE
        else
            findViewById<LinearLayout>(ViewIds.linearLayoutImageButs).visibility = View.VISIBLE

        if (editMode) {
            val editTitle = getString(R.string.picture_view_title_edit)
            setTitle(editTitle)

        } else {
            val viewTitle = getString(R.string.picture_view_title)
            setTitle(viewTitle)
        }
    }


    fun setTitle(title: String) {
        supportActionBar?.setTitle(title)
    }


    private fun disableMenuItemState(menu : Menu, menuId :Int, menuDisabled: Boolean) {
        // Items missing from the inflated menu are ignored.
        val menuItem = menu.findItem(menuId) ?: return

        if (menuDisabled) {
            menuItem.setEnabled(false)
            menuItem.setVisible(false)
        } else {
            menuItem.setEnabled(true)
            menuItem.setVisible(true)
        }
    }


    override fun onOptionsItemSelected(item: MenuItem ): Boolean {
        // Handle item selection
        return when (item.itemId) {
            // Up acts like Cancel: pending rotation and unsaved marker changes are not saved.
            android.R.id.home -> {
                finishNoActions(false)
                true
            }

            R.id.menu_project_picture -> {
                menuProjectPicture()

                true
            }

            R.id.menu_import ->  {
                startSelectPictureFromGallery()
                true
            }

            R.id.menu_export -> {
                menuExportImage()
                true
            }

            R.id.menu_rotate -> {
                menuRotate()
                true
            }
            R.id.menu_location -> {
                toggleLocation()
                true
            }
            R.id.menu_edit -> {
                menuToggleEdit()
                true
            }


            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Finish the activity, returning the item id to the caller
     */
    fun finishNoActions(ok : Boolean) {
        val finishIntent = Intent()
        // The action extra is always "none"; the result code alone tells Save from Cancel.
        finishIntent.putExtra("action", "none")
        if (selItem != null)
            // OBJ_ID is left out when no item was loaded.
            finishIntent.putExtra("OBJ_ID", selItem!!.id)

        if (ok) {
            setResult(RESULT_OK, finishIntent)
        } else {
            setResult(RESULT_CANCELED, finishIntent)
        }
        finish()
    }


    /**
     * "Cancel" button from activity (not from "Back")
     */
    fun onCancelClicked(view : View) {
        finishNoActions(false)
    }



    /*
    Gallery image select call back
    */

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any non-OK result is logged and ignored, whatever the request.
        if (resultCode != Activity.RESULT_OK) {
            AppLogger.warn("IMG EDIT main_list_menu:onActivityResult() resultCode: $resultCode for request: $requestCode")
            return
        }

        when(requestCode)
        {
            REQUEST_IMAGE_GALLERY ->
                saveImageFromSelected(data)
        }
    }




    override fun onResume()
    {
        super.onResume()
        // While paused, updateMarker returns early even though the timer keeps ticking until
        // onStop.
        displayActive = true
    }


    override fun onPause()
    {
        super.onPause()
        displayActive = false
    }


    override fun onStop()
    {
        // purge drops the cancelled tasks, and nulling the field lets onStart create a fresh
        // timer.
        markerTimer?.cancel()
        markerTimer?.purge()
        markerTimer = null

        unregisterReceiver(fileTransferReceiver)
        super.onStop()
    }



    override fun onStart() {
        super.onStart()

        // The path is computed again on each start from the current item.
        fileName = selItem?.localPicturePathName(false)

        // With shouldExist true, a missing file shows the progress bar and a download of the
        // item's image is requested.
        if (!setPictureFromFile(fileName, true)) selItem?.let { pm.downloadMedia(it, FileUtils.FolderType.images) }


        registerReceiver(fileTransferReceiver, IntentFilter(FileTransferManager.fileReadyAction))

        // A java.util.Timer runs its tasks on its own background thread; the first tick comes
        // after 10 ms, then one every REFRESH_PERIOD_MS.
        markerTimer = Timer("marker-timer", false).apply {
            scheduleAtFixedRate(ShowImageTimerTask(this@ShowImageActivity) , 10L, REFRESH_PERIOD_MS)
        }
    }


    override fun onBackPressed()  {
        finishNoActions(false)
    }


    /*
    * Store updated image and mark location (use this only when Save is pressed)
    */
    fun onSaveClicked(view: View) {

        // A failed rotation keeps the activity open after its error alert.
        if (rotateDegrees != 0) {
            val ok = startRotateProcess()

            if (!ok)
                return
        }

        if (selItem != null) {
            // The item is updated locally, then passed to the manager's saveItem before the
            // activity closes with RESULT_OK.
            selItem!!.update()
            val toastMsg = "Tallennettu"
            val duration = Toast.LENGTH_SHORT

            val toast = Toast.makeText(this, toastMsg, duration)
            toast.show()
        }

        pm.saveItem(selItem!!)


        finishNoActions(true)
    }


    /**
     * Add marker to picture
     */
    internal fun addMarker(event: MotionEvent) {
        // Outside edit mode, taps are ignored.
        if (!editMode)
            return

        // Converted before the checks; the result can be null, e.g. when the image is not ready
        // yet.
        val sCoord = findViewById<MarkerImageView>(ViewIds.imageView).viewToSourceCoord(event.getX(), event.getY())

        if (isLocationPicture) {
            notifyAndConfirm("Virhe", "Tämä kuva on itse sijaintikuva - ei voi merkitä paikkaa tällä listalla")
            return
        }

        if (!pm.checkAccess("manageObj", this,  selItem)) {
            return
        }

        // The pin is drawn at the tap's view position even when the source coordinate is null and
        // nothing is stored.
        findViewById<MarkerImageView>(ViewIds.imageView).setPin(PointF(event.getX(), event.getY()))


        // Starts the blink cycle for the new pin.
        showingMarker       = true

        if (sCoord == null) {
            AppLogger.error("IMG EDIT picture - onSingleTapConfirmed() sCoord == null")
            return
        }

        storeLocation(sCoord)
    }


    /**
     * Calculate location from screen sCoord to image scale and write to storage
     */
    private fun storeLocation(sCoord: PointF) {
        // Without dimensions the relative values cannot be computed, so nothing is stored.
        if (!pictureData.isValid)
            return

        // Move middle point to temp values, the two next ones are recalculated ones
        middleLocation.x = sCoord.x
        middleLocation.y = sCoord.y

        // E.g. x = 1000 on a width of 4000 gives 0.25, stored as "0.2500"; middleLocation keeps
        // the pixel values.
        sCoord.x = calcRelativePos(sCoord.x, pictureData.width)
        sCoord.y = calcRelativePos(sCoord.y, pictureData.height)

        selItem!!.putAttr("pict_loc_w", coordToText(sCoord.x))
        selItem!!.putAttr("pict_loc_h", coordToText(sCoord.y))
        selItem!!.putAttr("has_picture_loc", "Y")
    }


    /**
     * calculate relative location (0 ..1)
     */
    private fun calcRelativePos(range : Float, size : Float) :Float
    {
        // Clamps to 0..1 and avoids dividing by zero: -5 gives 0, 4100 on 4000 gives 1, any size
        // of 0 gives 0.
        if (range <= 0F || size <= 0F)
            return 0F
        else
        if (range >= size)
            return 1f
        else
            return ((range / size))
    }


    fun notifyAndConfirm(title :String, msg :String) {
        // Shows an Anko alert built from TitledMessageDialog.
        this.alert(TitledMessageDialog(title, msg)
        ).show()

    }


    /**
     * Show location marker on the picture
     */
    fun showMarker() {
        // Cleared first, so each early return below also stops the blinking.
        showingMarker = false

        if (findViewById<MarkerImageView>(ViewIds.imageView)  == null)
            return

        if (selItem!!.getStr("has_picture_loc") != "Y")
            return

        // Converts the image-pixel location to view coordinates; null when the view cannot map it
        // yet.
        val vCoord = findViewById<MarkerImageView>(ViewIds.imageView) .sourceToViewCoord(middleLocation)

        if (vCoord == null) {
            AppLogger.error("IMG EDIT picture - onSingleTapConfirmed() vCoord == null")
            return
        }

        showingMarker  = true

        findViewById<MarkerImageView>(ViewIds.imageView) .setPin(PointF(vCoord .x, vCoord .y))
    }


    /**
     * Toggle marker visibility to make it blink
     */
    fun updateMarker() {
        // Nothing is drawn or toggled while the activity is paused.
        if (!displayActive)
            return

        if (showingMarker) {
            if (currentVisible) {
                findViewById<MarkerImageView>(ViewIds.imageView) .clearPin()

            } else {
                showMarker()
            }
            // Flipping on each call makes alternate calls draw and clear the pin.
            currentVisible = !currentVisible
        }
    }


    /**
     * Format relative location (0 ..1) as text with four decimals
     */
    fun coordToText( x : Float) :String
    {
        // Clamps the value and uses the US locale so the decimal mark is a dot on any device: 0.25
        // gives "0.2500", 1.3 gives "1.0", -0.1 gives "0.0".
        return when {
            (x <= 0) -> {
                "0.0"
            }
            (x >= 1.0) -> {
                "1.0"
            }
            else -> {
                String.format(Locale.US, "%.4f", x)
            }
        }
    }



    /**
     * Load picture from file into the image view
     * Returns success
     */
    internal fun setPictureFromFile(fileNameWithPath : String?, shouldExist : Boolean) : Boolean {

        if (FileUtils.isExistingFile(fileNameWithPath)) {

            // Hides the waiting indicator that a missing file may have shown.
            findViewById<ProgressBar>(ViewIds.waitRefreshLarge).visibility  = View.GONE

            setPictureDimensions(fileNameWithPath!!)

            // Only the four right angles are mapped; any other value leaves the view's orientation
            // as it was.
            when (rotateDegrees) {
                0  -> findViewById<MarkerImageView>(ViewIds.imageView).setOrientation(0)
                90 -> findViewById<MarkerImageView>(ViewIds.imageView).setOrientation(90)
                180 -> findViewById<MarkerImageView>(ViewIds.imageView).setOrientation(180)
                270 -> findViewById<MarkerImageView>(ViewIds.imageView).setOrientation(270)
            }

            findViewById<MarkerImageView>(ViewIds.imageView) .setImage(ImageSource.uri(fileNameWithPath))


            // New listeners are made on each load and replace the ones set before.
            val imgListener = ImageTapListener(this)

            val gestureListener = GestureTouchListener(
                GestureDetector(this, imgListener)
            )
            val imageReadyListener = ImageReadyListener(this)

            findViewById<MarkerImageView>(ViewIds.imageView) .setOnTouchListener(gestureListener)
            findViewById<MarkerImageView>(ViewIds.imageView) .setOnImageEventListener(imageReadyListener)


            // This must come after setPictureDimensions, because the relative location is scaled
            // by the dimensions just read.
            restoreLocation()

            return true
        }
        else {
            // A missing file that should exist shows a waiting indicator, as when a download is
            // pending; otherwise an error alert is shown. Both cases log and return false.
            if (shouldExist) {
                findViewById<ProgressBar>(ViewIds.waitRefreshLarge).visibility  = View.VISIBLE
            } else {
                notifyAndConfirm("Virhe", "kuvaa ei löytynyt")
                findViewById<ProgressBar>(ViewIds.waitRefreshLarge).visibility  = View.GONE
            }
            AppLogger.error("IMG EDIT ShowImageActivity::SetPictureFromFile() Sight picture NOT found $fileNameWithPath $selItem")
            return false
        }
    }


    /**
     * Read picture dimensions from the file without decoding the bitmap
     */
    @Suppress("SpellCheckingInspection")
    private fun setPictureDimensions(fileName: String) {
        try {
            // inJustDecodeBounds reads only the header: decodeFile returns null and only outWidth
            // and outHeight are filled.
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }

            BitmapFactory.decodeFile(fileName, options).also {
                AppLogger.debug("IMG EDIT id: ${selItem!!.id}, File: $fileName, w: ${options.outWidth}, h: ${options.outHeight}")

            }
            pictureData.isValid     =   true
            pictureData.width       =   options.outWidth.toFloat()
            pictureData.height      =   options.outHeight.toFloat()

        } catch (e : Exception) {
            AppLogger.logException(e, "IMG EDIT ShowImage::setPictureDimensions()")
            pictureData.isValid = false
        }
    }




  fun addImageToGallery(filePath :String) : Boolean {

      // Copies the currently displayed file, so a pending rotation is not part of the export.
      val ok = FileUtils.copyFile(fileName, filePath)

      if (!ok) {
          return false
      }


      // The media scanner is asked to index the copy so gallery apps list it; the callback only
      // logs.
      MediaScannerConnection.scanFile(this, arrayOf(filePath), null) { path, uri ->
          Log.i("MediaScanner", "")
          Log.i("MediaScanner", "->" + uri)
        }
        return true
    }


    /**
     * Save image from gallery
     */
    private fun saveImageFromSelected(resultData: Intent?) {
        try {
            // No data means nothing was picked.
            if (resultData == null) {
                AppLogger.debug("IMG EDIT User did not select image from gallery")
                return
            }

            val selectedFileUri: Uri = resultData.data!!

            // The DATA column gives the file path of the picked image, which startCompress then
            // processes.
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            val cursor = contentResolver.query(selectedFileUri, projection, null, null, null)
            if (cursor != null) {

                // Only the first row is read; errors in this method are logged without an alert.
                cursor.moveToFirst()
                val columnIndex: Int = cursor.getColumnIndex(projection[0])
                val pickedFileName: String = cursor.getString(columnIndex)
                cursor.close()

                startCompress(pickedFileName)
                AppLogger.info("IMG EDIT User selected image $pickedFileName from gallery")
            }
        }
        catch( ex : Exception) {
            AppLogger.logException(ex, "ShowImage::saveImageFromSelected")
        }
    }
}
