package com.telrilio.pros.Activities

import android.app.Dialog
import android.net.Uri
import android.preference.PreferenceManager
import android.text.Html
import android.widget.CheckBox
import app.storage.cloud.Endpoints
import org.jetbrains.anko.uiThread
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.IntentFilter
import android.os.Build
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.widget.Toast
import app.sync.SyncParser
import com.telrilio.pros.Activities.UI_list_handling.LocationPicturesAdapter
import com.telrilio.pros.pros.services.FileInQueue
import com.telrilio.pros.pros.services.FileTransferManager
import com.telrilio.pros.pros.services.ProsService
import com.telrilio.pros.utils.SqliteDBHelper.DBobj
import java.io.File
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.SearchView
import android.widget.TextView
import app.sync.ItemList
import app.sync.ProjectSearch
import app.sync.ProsItem
import app.sync.ProsManager
import app.sync.ProsObj
import com.telrilio.pros.Activities.UI_list_handling.ItemListAdapter
import com.telrilio.pros.Activities.UI_list_handling.ListKind
import com.telrilio.pros.Activities.UI_list_handling.Navigation
import com.telrilio.pros.Activities.UI_list_handling.SwipeAndDragHelper
import com.telrilio.pros.Activities.dialogs.DeferredMove
import com.telrilio.pros.Activities.dialogs.MainListProjects
import com.telrilio.pros.Activities.dialogs.ObsListHandler
import com.telrilio.pros.Activities.dialogs.ObservationReorder
import com.telrilio.pros.Activities.dialogs.SearchListHandler
import com.telrilio.pros.Activities.dialogs.UserRoleList
import com.telrilio.pros.Activities.dialogs.SelectionListener
import com.telrilio.pros.Activities.dialogs2.StatusDialogFragment
import com.telrilio.pros.pros.sanelin.ProsApplication
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.FileUtils
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import kotlin.jvm.internal.Ref

/**
 * The main screen: the project list, a project's lists (reports), and a list's observations and
 * items, with the row menu, the editor of an observation beside or over the list, and the search
 * and filter fields. MasterMenu opens it for a project, list or item (OBJ_ID), a list kind
 * (LIST_KIND) or a saved search (SEARCH_NAME).
 */
class MainActivity : AppCompatActivity() {

    val prosManager: ProsManager
        get() = ProsApplication.sharedManager

    private val adapter = ItemListAdapter()
    val swipeHelper = SwipeAndDragHelper(adapter)
    private var handler: SelectionListener? = null
    private var listStatus = 0
    private var activeDialog: DialogInterface? = null
    var searchText = ""
        private set
    var lastDeleted: ProsObj? = null
    var recordingStartedMs = 0L
    var speechService: com.telrilio.pros.pros.services.ProsService? = null
    val isAccessDenied: Boolean
        get() = prosManager.dbHelper.getProjects(true).isNotEmpty() && prosManager.dbHelper.getProjects().isEmpty()

    /** A line of text on the screen. */
    inner class Bar(private val id: Int) {
        fun show(text: String) {
            findViewById<TextView>(id).text = text
        }

        fun setText(text: String) = show(text)

        fun setTitle(text: String) = show(text)
    }

    val statusBar = Bar(R.id.status_bar)
    val hintBar = Bar(R.id.hintBar)
    fun infoBar() = Bar(R.id.infoBar)
    fun getTitleBar() = Bar(R.id.titleBar)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mMainActivity = this
        columnCount = LayoutLevelCalculator(this).calculate() + 1
        val recycler = findViewById<RecyclerView>(R.id.recyclerView)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        val touchHelper = ItemTouchHelper(swipeHelper)
        touchHelper.attachToRecyclerView(recycler)
        adapter.setTouchHelper(touchHelper)
        findViewById<Button>(R.id.actionButObs).setOnClickListener(MainPrimaryClickListener(this))
        findViewById<Button>(R.id.actionButComment).setOnClickListener(MainSecondaryClickListener(this))
        findViewById<Button>(R.id.actionButTitle).setOnClickListener(MainTertiaryClickListener(this))
        findViewById<TextView>(R.id.status_bar).setOnClickListener { showStatusLegend() }
        findViewById<EditText>(R.id.searchFilter).addTextChangedListener(SearchTextWatcher(this))
        findViewById<SearchView>(R.id.topSearchView).setOnQueryTextListener(SearchQueryListener(this))
        findViewById<View>(R.id.edit_menu_mic).setOnClickListener(RecordClickListener(this))
        findViewById<View>(R.id.edit_menu_camera).setOnClickListener { onCameraClicked() }
        findViewById<View>(R.id.edit_menu_more).setOnClickListener { onGalleryClicked() }
        findViewById<View>(R.id.edit_menu_location).setOnClickListener { onLocationClicked() }
        bindService(Intent(this, ProsService::class.java), speechConnection, Context.BIND_AUTO_CREATE)
        val filter = IntentFilter(SyncParser.synchReadyAction).apply { addAction(FileTransferManager.fileReadyAction) }
        if (Build.VERSION.SDK_INT >= 26) registerReceiver(notifReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(notifReceiver, filter)
        openFromIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openFromIntent(intent)
    }

    private var uiTimer: java.util.Timer? = null

    override fun onResume() {
        super.onResume()
        uiTimer = java.util.Timer().apply { schedule(UiRefreshTask(this@MainActivity), 5000, 5000) }
    }

    override fun onPause() {
        uiTimer?.cancel()
        super.onPause()
    }

    override fun onDestroy() {
        recordTimer?.cancel()
        unregisterReceiver(notifReceiver)
        speechService?.removeSpeechToTextListener(speechCallback)
        unbindService(speechConnection)
        if (mMainActivity == this) {
            mMainActivity = null
            listKind = ListKind.eNone
        }
        super.onDestroy()
    }

    /** What MasterMenu asked for: an object by id, a kind of list, or the screen as it was. */
    private fun openFromIntent(intent: Intent) {
        val id = intent.getLongExtra("OBJ_ID", 0)
        val kind = intent.getStringExtra("LIST_KIND")
        val obj = if (id > 0) prosManager.findItem(id) else null
        when {
            obj != null && obj.type == "prj" -> window.decorView.post(ProjectSelectRunnable(this, ProjectSearch(prosManager.dbHelper, obj.obj)))
            obj != null && obj.type.startsWith("lst") -> openItem(obj, false)
            obj != null -> openItem(obj)
            kind == ListKind.eProjects.name || prosManager.currentProject == null -> showProjects()
            kind == ListKind.eSearch.name -> SearchListHandler(this).refreshList("menu")
            intent.hasExtra("SEARCH_NAME") -> prosManager.findByKey("lst_search", intent.getStringExtra("SEARCH_NAME")!!)
                ?.let { SearchListHandler(this).openSearch(it.id) }
            intent.getBooleanExtra("TEXT_SEARCH", false) -> SearchListHandler(this).apply { refreshList("text") }.showSearchDialog()
            else -> {
                if (kind == ListKind.eLists.name) navState.setListObj(null)
                updateView()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val project = prosManager.currentProject
        menu.findItem(R.id.menu_drag_drop).isVisible = listKind == ListKind.eObs && handler?.canDrag() == true
        menu.findItem(R.id.menu_undo_delete).isVisible = lastDeleted != null
        menu.findItem(R.id.menu_filter).isVisible = project != null
        menu.findItem(R.id.menu_users).isVisible = project?.hasPermissionTo("editProject") == true
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_drag_drop -> ObservationReorder(this).refreshList("menu")
            R.id.menu_undo_delete -> lastDeleted?.let {
                it.undoDelete().update()
                lastDeleted = null
                handler?.refreshList("undo")
                refreshList()
            }
            R.id.menu_filter -> SearchListHandler(this).refreshList("menu")
            R.id.menu_users -> UserRoleList(this).refreshList("menu")
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Back goes from the reordering, the searches and the users to the list or lists they came
     * from, from a list to the project's lists, and from those to the projects.
     */
    override fun onBackPressed() {
        when {
            listKind !in listOf(ListKind.eObs, ListKind.eLists, ListKind.eProjects) -> updateView()
            navState.getListObj() != null -> {
                navState.setListObj(null)
                prosManager.currentList = null
                updateView()
            }
            listKind == ListKind.eLists -> showProjects()
            else -> super.onBackPressed()
        }
    }

    // ------------------------------------------------------------------ lists

    /** Shows the handler's rows as a list of the given kind. */
    fun setList(kind: ListKind, h: SelectionListener) {
        handler = h
        listKind = kind
        if (kind != ListKind.eItems) navState.setReorderMode(false)
        invalidateOptionsMenu()
        listStatus++
        adapter.setobjList(this, SelectionListener.mList, h, kind)
        if (kind == ListKind.eObs) prosManager.checkAccess("createObj", null, null).let { showListControls(it, it) }
        else if (kind == ListKind.eProjects || kind == ListKind.eLists) showListControls(false, false)
    }

    fun setListKind(kind: ListKind, h: SelectionListener) = setList(kind, h)
    fun setListHandler(kind: ListKind, h: SelectionListener) = setList(kind, h)

    /** Shows or hides the buttons that add rows, and the edit menu's picture and location icons. */
    fun showListControls(actions: Boolean, editMenu: Boolean) {
        findViewById<View>(R.id.mainBottomActionButtons).visibility = if (actions) View.VISIBLE else View.GONE
        EditMenuVisibilitySetter(this)(if (editMenu) View.VISIBLE else View.GONE)
    }

    fun setActionsVisible(actions: Boolean, editMenu: Boolean) = showListControls(actions, editMenu)
    fun setMenuState(actions: Boolean, editMenu: Boolean) = showListControls(actions, editMenu)
    fun filterText() = searchText

    fun showAlert(title: String, msg: String) {
        alert(AlertDialogBuilder(title, msg)).show()
    }

    fun showNotice(msg: String) {
        alert(TitledMessageDialogBuilder(getString(R.string.app_name), msg)).show()
    }

    fun getListStatus() = listStatus

    /** Shows the rows of the list that contain the text. */
    fun filterRecords(text: String) {
        searchText = text
        handler?.refreshList("filter")
        refreshList()
    }

    fun searchFor(text: String) = filterRecords(text)

    /** The saved search chosen in the search list; -1 when none. */
    var activeSearchId = -1L
        private set

    fun selectSearch(id: Long) {
        activeSearchId = id
    }

    fun setActiveSearch(id: Long) = selectSearch(id)

    /** A new saved search, in its own screen. */
    fun newSearch(timeMs: Long) {
        startActivityForResult(Intent(this, SearchActivity::class.java).putExtra("OBJ_ID", -1L), REQUEST_EDIT)
    }

    fun onSearchCleared() = refreshList()

    fun showProjects() {
        navState.setListObj(null)
        MainListProjects(this).refreshList("showProjects")
    }

    fun refreshProjects() {
        listRedrawDue = true
        ProjectListPopulator(this, listStatus, ProjectReportSummer(this, listStatus),
            ProjectListReadyCheck(SelectionListener.getValues().size)).let { populator ->
            setProjectUpdateRunning(true)
            doAsync { populator.populateProjects(this) }
        }
    }

    /** Whether the new-item counts of the project rows are being counted. */
    var isProjectUpdateRunning = false
        private set

    fun setProjectUpdateRunning(running: Boolean) {
        isProjectUpdateRunning = running
    }

    /** The opened project's lists, or the opened list's rows. */
    fun updateView() {
        ObsListHandler(this).refreshList("updateView")
    }

    fun showMainList() = updateView()

    fun refreshList() {
        adapter.notifyDataSetChanged()
    }

    fun refreshView() = refreshList()

    fun refreshMenu() {
        invalidateOptionsMenu()
    }

    fun setBusy(busy: Boolean, blocking: Boolean) {
        findViewById<ProgressBar>(R.id.mainProgress).visibility = if (busy) View.VISIBLE else View.GONE
    }

    fun setTitles(title: String, subtitle: String) {
        supportActionBar?.title = title
        supportActionBar?.subtitle = subtitle
    }

    fun showTitle(title: String, target: Any) = setTitles(title, if (target is ProsObj) target.getTitle() else target.toString())

    fun progressBar(): View? = findViewById(R.id.mainProgress)

    // ------------------------------------------------------------------ opening things

    /**
     * Opens a project (its lists) or a list (its rows); true when the object was opened.
     */
    fun openItem(obj: ProsObj, keepSearch: Boolean): Boolean {
        if (!keepSearch) searchText = ""
        when {
            obj is ProjectSearch || obj.type == "prj" -> {
                val project = obj as? ProjectSearch ?: ProjectSearch(prosManager.dbHelper, obj.obj)
                if (!project.hasPermissionTo("showProject", this)) return false
                handler?.onDataReset()
                prosManager.currentProject = project
                prosManager.currentList = null
                navState.setListObj(null)
                isEditable = project.hasPermissionTo("createObj")
            }
            obj.type.startsWith("lst") -> {
                val list = obj as? ItemList ?: ItemList(prosManager.dbHelper, obj.obj)
                if (prosManager.currentProject?.id != list.obj.projectId)
                    prosManager.dbHelper.getObject(list.obj.projectId)?.let { prosManager.currentProject = ProjectSearch(prosManager.dbHelper, it) }
                prosManager.currentList = list
                navState.setListObj(list)
                list.confirmNewShown()
                updateView()
            }
            else -> return false
        }
        return true
    }

    /** Opens an item: its list, with its editor. */
    fun openItem(obs: ProsItem) {
        val list = prosManager.getListById(obs.obj.listId, this, false) ?: return
        openItem(list, false)
        editObject(obs)
    }

    fun openProject(id: Long) {
        val project = prosManager.dbHelper.getObject(id) ?: return
        if (openItem(ProjectSearch(prosManager.dbHelper, project), false)) updateView()
    }

    /** Edits the project's name. */
    fun openProject(p: ProjectSearch) {
        startActivityForResult(Intent(this, ProjectActivity::class.java).putExtra("OBJ_ID", p.id), REQUEST_EDIT)
    }

    /** An object to edit, or, while a location is being added, the location picture chosen for it. */
    fun openObject(id: Long) {
        val obj = prosManager.findItem(id) ?: return
        val choosing = locationDialog
        if (choosing == null || !prosManager.isLocationObj(obj)) return editObject(obj)
        choosing.dismiss()
        locationDialog = null
        val location = newListItem("itm_pict_loc") ?: return
        location.putAttr("pict_loc_itm", obj.id)
        location.putAttr("file_name", obj.getStr("file_name"))
        location.update()
        handler?.refreshList("location")
        refreshList()
        editObject(location)
    }

    /** The row of the object is drawn again. */
    fun updateObjectUi(id: Long) {
        val pos = SelectionListener.mList.indexOfFirst { it.id == id }
        if (pos >= 0) adapter.notifyItemChanged(pos)
    }

    /** Sync and file transfer news: the rows they concern are drawn again. */
    private val notifReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == FileTransferManager.fileReadyAction) {
                val file = intent.getParcelableExtra<FileInQueue>(FileTransferManager.fileDataAction) ?: return
                SelectionListener.mList.toList().forEach { FileDownloadNotificationFilter(this@MainActivity, file)(it) }
                return
            }
            val id = intent.getLongExtra(SyncParser.itemIdExtra, 0)
            val obj = if (id > 0) prosManager.findItem(id) else null
            if (obj != null) handler?.onItemNotify(obj, SelectionListener.mList.indexOfFirst { it.id == id })
            else handler?.updateLoadStatus2("sync")
        }
    }

    // ------------------------------------------------------------------ voice, pictures, locations

    val speechCallback = MainActivityIdListener(this)
    private val speechConnection = SpeechServiceConnection(this)
    private var recordTimer: java.util.Timer? = null

    /**
     * The microphone: a voice observation is recorded until the microphone is tapped again. Its
     * row waits for the text that the speech service makes of it.
     */
    fun onRecClicked(v: View) {
        val service = speechService ?: return
        if (recordingStartedMs > 0) {
            service.stopAudioRec()
            recordingStartedMs = 0
            recordTimer?.cancel()
            TimerResetRunnable.instance.run()
            return
        }
        val item = newListItem("itm_obs") ?: return
        item.putAttr("speech_to_text_pending", "Y")
        item.putAttr("has_audio", "Y")
        item.update()
        handler?.refreshList("recording")
        refreshList()
        service.initSpeechService()
        service.startAudioRec(item, service.getRealtimeRecording())
        recordingStartedMs = System.currentTimeMillis()
        recordTimer = java.util.Timer().apply { schedule(UiRunnableTimerTask(this@MainActivity), 0, 1000) }
    }

    /** A new item of the opened list, at its end, inside the observation being edited if any. */
    private fun newListItem(type: String): ProsItem? {
        val list = navState.getListObj() ?: return null
        if (!prosManager.checkAccess("createObj", this, null)) return null
        val edited = (supportFragmentManager.findFragmentById(R.id.detail_container) as? FragmentObs)?.item
        return ProsItem(prosManager.dbHelper, DBobj(list.obj.projectId, list.id, type, "ACT", "", 0, 0, 0, "n")).also {
            if (edited != null && edited.id > 0 && edited.isObservation()) it.putAttr("parent_obs", edited.id)
        }
    }

    private var photoFile: File? = null

    /** A picture from the camera, which writes it into a file of the app's. */
    fun onCameraClicked() {
        if (navState.getListObj() == null) return
        val file = File(filesDir, "camera.jpg")
        photoFile = file
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.telrilio.pros.sanelin.fileProvider", file))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CAMERA)
    }

    /** A picture from the gallery. */
    fun onGalleryClicked() {
        if (navState.getListObj() == null) return
        startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY)
    }

    /** The picture file becomes a picture item: compressed, thumbnailed and sent by the compressor. */
    private fun addPicture(path: String) {
        val item = newListItem("itm_pict") ?: return
        item.putAttr("tmp_path", path)
        item.update()
        prosManager.processImage(item, path)
        handler?.refreshList("picture")
        refreshList()
    }

    private var locationDialog: DialogInterface? = null

    /** A location on one of the project's location pictures: the picture is chosen first. */
    fun onLocationClicked() {
        val project = prosManager.currentProject ?: return
        if (navState.getListObj() == null) return
        val pictures = prosManager.dbHelper.getProjLists(project.id).filter { it.type == "lst_proj_pict" }
            .flatMap { prosManager.dbHelper.getProjectItems(it.objectId) }.map { ProsItem(prosManager.dbHelper, it) }
        if (pictures.isEmpty()) {
            Toast.makeText(this, R.string.toast_no_loc_pictures, Toast.LENGTH_SHORT).show()
            return
        }
        val list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@MainActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = LocationPicturesAdapter(this@MainActivity, ArrayList<ProsObj>(pictures))
        }
        locationDialog = alert {
            title = getString(R.string.choose_location_picture)
            customView = list
            onCancelled { locationDialog = null }
        }.show()
    }

    fun onObsClicked(obs: ProsItem?) {
        if (obs != null) editObject(obs)
    }

    fun hideEditState() {
        supportFragmentManager.findFragmentById(R.id.detail_container)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitNow()
        }
        findViewById<View>(R.id.detail_container).visibility = View.GONE
    }

    /** The editor of the object: an item in the observation editor, a list, project or search in its own screen. */
    fun editObject(obj: ProsObj) {
        when {
            obj.type == "prj" -> openProject(obj as? ProjectSearch ?: ProjectSearch(prosManager.dbHelper, obj.obj))
            obj.type == "lst_search" -> startActivityForResult(Intent(this, SearchActivity::class.java).putExtra("OBJ_ID", obj.id), REQUEST_EDIT)
            obj.type.startsWith("lst") -> startActivityForResult(Intent(this, ReportActivity::class.java)
                .putExtra("OBJ_ID", obj.id).putExtra("SORT_ORDER", obj.obj.sortOrder), REQUEST_EDIT)
            obj.isPicture() -> startActivityForResult(Intent(this, ShowImageActivity::class.java)
                .putExtra("OBJ_ID", obj.id).putExtra("edit", true), REQUEST_EDIT)
            else -> showEditor(FragmentObs.newInstance(obj.id, obj.type, 0L, 0L))
        }
    }

    /** A new list (report) of the opened project. */
    fun newReport() {
        startActivityForResult(Intent(this, ReportActivity::class.java).putExtra("OBJ_ID", -1L)
            .putExtra("SORT_ORDER", System.currentTimeMillis()), REQUEST_EDIT)
    }

    private fun showEditor(fragment: FragmentObs) {
        findViewById<View>(R.id.detail_container).visibility = View.VISIBLE
        supportFragmentManager.beginTransaction().replace(R.id.detail_container, fragment).commitNow()
    }

    /** Where a new item goes: after this object, until cancelled. */
    private var insertAfter: ProsObj? = null

    fun insertAfter(obj: ProsObj) {
        insertAfter = obj
        val pos = SelectionListener.mList.indexOfFirst { it.id == obj.id }
        val marker = ProsObj(prosManager.dbHelper, app.sync.createRefItem(prosManager, "Uusi tieto tähän").obj.also { it.type = "new_itm" })
        SelectionListener.mList.add(pos + 1, marker)
        adapter.notifyItemInserted(pos + 1)
    }

    /** A new item of the type in the opened list, in the editor. */
    private fun newItem(type: String) {
        val after = insertAfter
        insertAfter = null
        val sortOrder = if (after != null) {
            val pos = SelectionListener.mList.indexOfFirst { it.id == after.id }
            val next = SelectionListener.mList.drop(pos + 1).firstOrNull { it.id > 0 }
            val prev = com.telrilio.pros.Activities.dialogs.SortKeyFunction(after)
            if (next != null) (prev + next.obj.sortOrder) / 2 else 0L
        } else 0L
        val parent = if (after != null && after.isObservation() && type != "itm_obs" && type != "itm_title") after.id else 0L
        showEditor(FragmentObs.newInstance(0L, type, sortOrder, parent))
    }

    fun onPrimaryActionClick() = newItem("itm_obs")
    fun onSecondaryActionClick() = newItem("itm")
    fun onTertiaryActionClick() = newItem("itm_title")

    /** The editor saved an item. */
    fun itemSaved(item: ProsItem, previousText: String) {
        (handler as? ObsListHandler)?.itemCreated(item, previousText) ?: updateView()
    }

    fun copyObject(obj: ProsObj) {
        val copy = obj.copyObject()
        copy.update()
        handler?.refreshList("copy")
        refreshList()
    }

    /** The changes of an observation, with who made them and when. */
    fun showHistory(obj: ProsObj) {
        val item = obj as? ProsItem ?: ProsItem(prosManager.dbHelper, obj.obj)
        val history = Ref.ObjectRef<String>()
        history.element = ""
        alert { ChangesDialogConfigurer(ObservationHistoryFormatter(history), item).configureDialog(this) }.show()
    }

    /** Moving a list to another project: the projects are shown to choose the target. */
    fun startMove(obj: ProsObj) {
        navState.setListObj(null)
        MainListProjects(this).also { it.selection.pendingTarget = obj }.refreshList("startMove")
    }

    private var pendingMove: (() -> Unit)? = null

    /** The target project of the move was chosen: the move waits for confirmation. */
    fun linkTo(obj: ProsObj) {
        pendingMove = DeferredMove(handler!!, obj, true, true)
        alert(MoveDialogBuilder(this)).show()
    }

    /** The move was confirmed: it is made, and the target project's lists shown. */
    fun refreshMain() {
        pendingMove?.invoke()
        pendingMove = null
        updateView()
    }

    /** A report is shared: the report menu, with the web report, e-mail and requests. */
    fun shareObject(obj: ProsObj) {
        if (!obj.type.startsWith("lst")) return
        prosManager.selectedObj = obj
        prosManager.selectedProject = prosManager.currentProject
        setActiveDialog(alert { ReportDialogBuilder(this@MainActivity).buildReportDialog(this) }.show())
    }

    // ------------------------------------------------------------------ reports

    enum class ReportType { normal, repair, history }

    val prosService get() = speechService
    var oReportProgressShowing = false
    var reportHtml = ""
    var reportUrl: String? = null
    var isReportRunning = false
    var isReportRequested = false
    var htmlReport = ""
    var pendingWebLink = false
    private var sending = false
    private var progressBar: ProgressBar? = null
    private var reportLayout: View? = null

    fun getProgressBar() = progressBar
    fun getReportLayout() = reportLayout

    /** The report menu's progress bar and its buttons, shown one at a time. */
    fun registerReportPanel(progress: ProgressBar, buttons: View) {
        progressBar = progress
        reportLayout = buttons
    }

    /** The key of the selected report's page in the report server. */
    fun getReportKey(): String = prosManager.reportKey()

    /** The web report of the selected report: made by the report server, then opened in the browser. */
    fun startWebReport() {
        isReportRequested = true
        isReportRunning = true
        progressBar?.visibility = View.VISIBLE
        reportLayout?.visibility = View.GONE
        doAsync(task = ReportGenerationTask(this, Ref.BooleanRef(), ReportStatusFetcher(this)))
    }

    /** A web link to the report by e-mail, or the numbering of its observations, asked from the report server. */
    fun requestReport(sendWebLink: Boolean) {
        if (prosService == null) {
            pendingWebLink = sendWebLink
            java.util.Timer().schedule(ReportTimerTask(this, prosManager.selectedObj!!), 500)
            return
        }
        val action = ReportRequestAction(this, System.currentTimeMillis(), sendWebLink, true, true, true, true, true)
        doAsync { action.generateReport(this) }
    }

    /**
     * The report opens in the browser. The report menu gives way to the notice that the browser
     * starts, or, once the notice is turned off, to the menu's button.
     */
    fun launchReportBrowser(url: String) {
        currentDialog()?.dismiss()
        val noticeOff = reportPrefs.getBoolean("no_notif_report", false)
        setActiveDialog((if (noticeOff) alert(MenuDialogBuilder(this)) else alert(OpenWebLinkDialog(this, url))).show())
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Endpoints.url(url))))
    }

    /** The link opens in the browser, with no notice about it from now on. */
    fun openWebLink(url: String) {
        reportPrefs.edit().putBoolean("no_notif_report", true).apply()
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Endpoints.url(url))))
    }

    fun showError(msg: String) {
        alert(msg, "Virhe") { positiveButton(android.R.string.ok) {} }.show()
    }

    fun reportGenerator() = this

    /**
     * The selected report as HTML, with the parts asked for, kept in the reports folder and sent to
     * the server; the report server is then asked for the web link or the numbering. "" when that
     * fails.
     */
    fun generateHtmlReport(ctx: Context, startTime: Long, ftm: FileTransferManager?, sendWebLink: Boolean, includeTitles: Boolean,
                           includeNotes: Boolean, includeTables: Boolean, includeComments: Boolean, includeLinks: Boolean): String {
        val report = prosManager.selectedObj ?: return ""
        val rows = prosManager.dbHelper.getProjectItems(report.id).map { ProsItem(prosManager.dbHelper, it) }.filter {
            when (it.type) {
                "itm_title" -> includeTitles
                "itm_obs" -> includeNotes
                "itm" -> includeComments
                "itm_ref" -> includeLinks
                else -> includeTables
            }
        }
        val html = "<html><body><h1>" + Html.escapeHtml(report.text) + "</h1>\n" +
            rows.joinToString("\n") { "<p class=\"${it.type}\">" + Html.escapeHtml(it.text) + "</p>" } + "\n</body></html>"
        val key = getReportKey()
        File(FileUtils.getFolderFilePath(FileUtils.FolderType.reports, key)).writeText(html)
        ftm?.uploadFile(report.obj.projectId, report.id, FileUtils.FolderType.reports, key, key, false, true, FileInQueue.TrackingMode.none)
        val asked = prosManager.buildReport(ctx, key, false, sendWebLink, !sendWebLink).isNotEmpty() && ReportStatusFetcher(this).fetch()
        AppLogger.debug("HTML report ${rows.size} rows in ${System.currentTimeMillis() - startTime} ms")
        return if (asked) html else ""
    }

    private var emailCheckBox1: CheckBox? = null
    private var emailCheckBox2: CheckBox? = null
    private var emailView1: EditText? = null
    private var emailView2: EditText? = null
    private var messageView: EditText? = null

    fun registerCheckBox(v: CheckBox) = v.also { emailCheckBox1 = it }
    fun registerCheckBox2(v: CheckBox) = v.also { emailCheckBox2 = it }
    fun registerEditText(v: EditText) = v.also { emailView1 = it }
    fun registerEditText2(v: EditText) = v.also { emailView2 = it }
    fun registerMessageEditText(v: EditText) = v.also { messageView = it }
    fun getEmailCheckBox1() = emailCheckBox1
    fun getEmailCheckBox2() = emailCheckBox2
    fun getEmailView1() = emailView1
    fun getEmailView2() = emailView2
    fun getMessageView() = messageView

    private val reportPrefs get() = PreferenceManager.getDefaultSharedPreferences(this)
    fun getFlag(key: String) = reportPrefs.getBoolean(key, false)
    fun getText(key: String) = reportPrefs.getString(key, "") ?: ""

    fun setSending(on: Boolean) {
        sending = on
    }

    /**
     * The report goes to the report server with the recipients and the message saved from the
     * dialog; the server e-mails it.
     */
    fun sendReport(reportId: Long, testMode: Boolean, repair: Boolean, save: Boolean, history: Boolean, sendMustChoose: Boolean,
                   formRequest: Boolean) {
        prosManager.selectedObj = prosManager.getListById(reportId, this, false) ?: return
        prosManager.selectedProject = prosManager.currentProject
        setSending(true)
        val flags = mapOf("test_mode" to testMode, "repair" to repair, "history" to history, "must_choose" to sendMustChoose)
        doAsync {
            val ok = prosManager.buildReport(applicationContext, getReportKey(), save, false, formRequest, flags).isNotEmpty() &&
                ReportStatusFetcher(this@MainActivity).fetch()
            uiThread {
                setSending(false)
                if (ok) Toast.makeText(this@MainActivity, "Raportti lähetetty", Toast.LENGTH_SHORT).show()
                else showError("Raportin lähetys epäonnistui")
            }
        }
    }

    /** The status legend: each state's icon, name and number of observations in the project. */
    fun showStatusLegend() {
        val project = prosManager.currentProject ?: return
        project.ensureTagsLoaded()
        val labels = ArrayList((ProjectSearch.getTagValues() ?: listOf()).drop(1).map { it.split(";")[0] })
        val counts = prosManager.dbHelper.getObjectsAttrValueCount(project.id, ProjectSearch.getRbTagInfo())
        val texts = ArrayList(labels.indices.map { i -> (counts.firstOrNull { it.attrValue == i.toString() }?.count ?: 0).toString() })
        StatusDialogFragment.newInstance(windowManager, labels, ProjectSearch.getStatusIcons(), texts, null, null)
            .show(supportFragmentManager, "ProsStatus")
    }

    // ------------------------------------------------------------------ dialogs

    fun currentDialog(): Dialog? = activeDialog as? Dialog

    fun setActiveDialog(dialog: DialogInterface) {
        activeDialog = dialog
    }

    fun finishFromDialog() = finish()

    /**
     * Asks the server for a new project, with the opened project's users and marking type as
     * chosen: the request goes with the next sync.
     */
    fun createNewProject(name: String, kohde: Int, copyUsers: Boolean) {
        val project = newProjectTemplate ?: prosManager.currentProject ?: return
        if (name.isBlank()) return
        project.putAttr("req_new_proj", name)
        project.putAttr("req_new_proj_tags", kohde.toString())
        project.putAttr("req_new_proj_users", if (copyUsers) "Y" else "n")
        project.update()
        statusBar.show("Uusi projekti pyydetty: $name")
    }

    private var newProjectTemplate: ProjectSearch? = null

    /** The new-project dialog: no markings, or the markings of the template project. */
    fun newProjectDialog(template: ProjectSearch) {
        newProjectTemplate = template
        val first = RadioButton(this).apply { text = "Ei merkintöjä"; id = View.generateViewId() }
        val second = Ref.ObjectRef<RadioButton?>()
        second.element = RadioButton(this).apply { text = "Kuten projektissa ${template.text}"; id = View.generateViewId() }
        alert(NewProjectDialogBuilder(this, template, first, second, Ref.ObjectRef(), Ref.ObjectRef(), Ref.ObjectRef(), second)).show()
    }

    fun isThumbnailAvailable(item: ProsItem): Boolean =
        (item.isOriginalPicture() && FileUtils.getValidFileSize(item.localThumpNailPathName()) > 0).also {
            // A picture made here gets its thumbnail here; another device's is fetched.
            if (!it && item.getStr("photo_state") != "compress" && FileUtils.getValidFileSize(item.localPicturePathName(false)) <= 0)
                prosManager.downloadMedia(item, FileUtils.FolderType.thumps)
        }

    fun hasThumbnail(item: ProsItem) = isThumbnailAvailable(item)

    fun isDualPane(): Boolean = resources.configuration.screenWidthDp >= 900

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == REQUEST_CAMERA) photoFile?.let { addPicture(it.path) }
        if (resultCode == RESULT_OK && requestCode == REQUEST_GALLERY) data?.data?.let { uri ->
            contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
                if (it.moveToFirst()) addPicture(it.getString(0))
            }
        }
        // The project may have been renamed in ProjectActivity, which saves its own copy.
        prosManager.currentProject?.refreshAttr()
        handler?.refreshList("activity result") ?: updateView()
        refreshList()
    }

    /** Which actions the row menu offers for a type, by the opened project's role. */
    class Permissions(val canMove: Boolean, val canEdit: Boolean, val canAdd: Boolean, val canCopy: Boolean,
                      val canRemove: Boolean, val canShare: Boolean)

    companion object {
        private const val REQUEST_EDIT = 1
        private const val REQUEST_CAMERA = 2
        private const val REQUEST_GALLERY = 3

        var mMainActivity: MainActivity? = null
        fun getActivity() = mMainActivity
        fun currentInstance() = mMainActivity

        /**
         * The kind of list shown now; eNone while the screen is not shown.
         */
        var listKind = ListKind.eNone
        val navState = Navigation()
        var listRedrawDue = false
        fun getSelectionListener(): SelectionListener? = mMainActivity?.handler
        var userAdminActive = false
        var userHelpShown = false
        var isEditable = true
        fun isReadOnly() = !isEditable
        fun isDragEnabled(): Boolean = navState.isReorderMode()
        fun getSelectedObsId(): Long = mMainActivity?.let { a -> (a.supportFragmentManager.findFragmentById(R.id.detail_container) as? FragmentObs)?.item?.id } ?: 0L
        var columnCount = 3
        fun isTypeIconVisible() = false
        fun isStatusHidden(item: ProsItem) = !item.isActive()
        fun missingBackground(): Drawable = ColorDrawable(Color.rgb(255, 224, 178))
        fun normalBackground(): Drawable = ColorDrawable(Color.rgb(238, 238, 238))
        fun getPinnedColor() = Color.rgb(21, 101, 192)
        fun getUnpinnedColor() = Color.rgb(33, 33, 33)

        private var layoutLevel = 1
        fun setLayoutLevel(level: Int) {
            layoutLevel = level
        }

        fun getLayoutLevel() = layoutLevel

        fun getPermissions(type: String): Permissions {
            val project = ProsApplication.sharedManager.currentProject
            val create = project?.hasPermissionTo("createObj") ?: false
            val manage = project?.hasPermissionTo("editProject") ?: false
            return when {
                type == "prj" -> Permissions(false, manage, false, false, project?.hasPermissionTo("delProject") ?: false, false)
                type.startsWith("lst") -> Permissions(manage, create, false, false, manage, true)
                else -> Permissions(false, create, create, create, create, true)
            }
        }

        fun refreshList(activity: MainActivity) = activity.refreshList()

        /** The report menu is closed. */
        fun clearMenu(activity: MainActivity) {
            activity.oReportProgressShowing = false
            activity.isReportRequested = false
        }

        /** The recipients and the message of the report dialog are saved for sending, and the dialog's fields let go. */
        fun clearReportFields(activity: MainActivity) {
            activity.reportPrefs.edit().putBoolean("email1b", activity.emailCheckBox1!!.isChecked)
                .putString("email1", activity.emailView1!!.text.toString().trim())
                .putBoolean("email2b", activity.emailCheckBox2!!.isChecked)
                .putString("email2", activity.emailView2!!.text.toString().trim())
                .putString("email_msg", activity.messageView!!.text.toString()).apply()
            activity.emailCheckBox1 = null
            activity.emailCheckBox2 = null
            activity.emailView1 = null
            activity.emailView2 = null
            activity.messageView = null
        }

        /** An item that the speech service changed, by its id: its row is drawn again. */
        fun processTimestamp(activity: MainActivity, id: Long) {
            val item = activity.prosManager.findItem(id) ?: return
            activity.handler?.onItemNotify(item, SelectionListener.mList.indexOfFirst { it.id == id })
        }

        /** The number of changes and files not yet sent to the server. */
        fun refreshTransfers(activity: MainActivity) {
            val pending = activity.prosManager.pendingUpdateCount()
            activity.findViewById<TextView>(R.id.transferBar).text = if (pending > 0) "Lähettämättä: $pending" else ""
        }
    }
}
