package app.sync

import android.content.Context
import android.content.Intent
import android.os.Debug
import android.preference.PreferenceManager
import java.io.File
import com.telrilio.pros.Activities.UserSettings
import com.telrilio.pros.pros.services.FileInQueue
import com.telrilio.pros.pros.services.FileInQueue.FileOperation
import com.telrilio.pros.pros.services.FileInQueue.TrackingMode
import com.telrilio.pros.pros.services.FileTransferManager
import com.telrilio.pros.pros.services.ImageCompressor
import app.storage.cloud.S3FileTransfer
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.FileUtils
import com.telrilio.pros.utils.FileUtils.FolderType
import com.telrilio.pros.utils.SqliteDBHelper
import com.telrilio.pros.utils.SqliteDBHelper.DBobj

/**
 * The application's one manager of the local DB and of what works on it: created at start by
 * ProsApplication and reached through ProsApplication.sharedManager.
 */
class ProsManager(val appContext: Context) {
    val dbHelper = SqliteDBHelper(appContext)

    val dbSynchScheduler = DbSynchScheduler()

    /**
     * The project and the list that the user has opened. An opened project is the one whose
     * changes on the server the sync watches.
     */
    var currentProject: ProjectSearch? = null
        set(value) {
            field = value
            if (value != null) {
                dbSynchScheduler.projectActivated(value.objExtId(), value.obj.updatedMs)
                PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong("latest_project", value.id).apply()
            }
        }
    var currentList: ItemList? = null

    /** The report being shared, and its project. */
    var selectedObj: ProsObj? = null
    var selectedProject: ProjectSearch? = null

    /**
     * The objects read from the sync reply being parsed.
     */
    var updateStage = 0

    private var fileTransferManager: FileTransferManager? = null
    private val pendingFiles = ArrayList<FileInQueue>()
    @Volatile private var logsDue = false

    /**
     * Parameters that the server sets (AWS_*, SPT_* timings), kept apart from the user's settings.
     */
    private val params = appContext.getSharedPreferences("ProsParams", Context.MODE_PRIVATE)

    init {
        // Opens (and on first start creates) the database.
        dbHelper.writableDatabase
        UserSettings.restoreRegistration(appContext)
        // The project opened last time is the latest project again.
        val latest = PreferenceManager.getDefaultSharedPreferences(appContext).getLong("latest_project", 0)
        dbHelper.getObject(latest)?.takeIf { it.state == "ACT" }?.let { currentProject = ProjectSearch(dbHelper, it) }
        AppLogger.info("ProsManager created, DB ${dbHelper.databaseName}")
    }

    fun enterForeground() {
        AppLogger.debug("ProsManager.enterForeground")
        val lastSynch = PreferenceManager.getDefaultSharedPreferences(appContext).getLong("synch_last_ms", 0)
        dbSynchScheduler.applicationStarted(appContext, this, dbHelper, lastSynch)
    }

    fun enterBackground() {
        AppLogger.debug("ProsManager.enterBackground")
        dbSynchScheduler.applicationStopped()
    }

    /**
     * The user has registered: the next poll syncs at once.
     */
    fun onRegistrationComplete() {
        dbSynchScheduler.resetCheckTimers()
    }

    /**
     * The list of this type whose name is given, in the current project.
     */
    fun findByKey(type: String, name: String): ItemList? = currentProject?.let { p ->
        dbHelper.getProjLists(p.id).firstOrNull { it.type == type && it.text == name }?.let { ItemList(dbHelper, it) }
    }

    fun setFileTransferManager(manager: FileTransferManager) {
        fileTransferManager = manager
    }

    /**
     * On each tick of the transfer timer: the sync file the scheduler hands out, and the media
     * files not yet in the server.
     */
    fun refreshQueues() {
        if (logsDue) {
            logsDue = false
            fileTransferManager?.uploadLogs()
        }
        val synchFile = dbSynchScheduler.poll()
        val media = dbHelper.getFilesToRemoveLruAging().map {
            FileInQueue(it.projId, it.objId, it.folderName, it.localName, FileUtils.toFolderName(it.folderName), it.remoteName,
                FileOperation.upload, false, false, TrackingMode.updateStatusDB)
        }
        synchronized(pendingFiles) {
            if (synchFile != null) pendingFiles.add(synchFile)
            pendingFiles.addAll(media)
        }
    }

    fun getPendingFiles(manager: FileTransferManager): List<FileInQueue> =
        synchronized(pendingFiles) { ArrayList(pendingFiles).also { pendingFiles.clear() } }

    /**
     * After a transfer: an uploaded sync file is announced to the server, a downloaded reply is
     * parsed, a media file is marked sent or received. Returns true when the remote file is to be
     * deleted (a sync reply that was applied).
     */
    fun updateTracking(fileInQueue: FileInQueue): Boolean {
        val done = fileInQueue.transferLength > 0
        if (fileInQueue.localFolder == FileUtils.getFolderDirName(FolderType.synchUl)) {
            if (done) {
                dbSynchScheduler.synchFileUploadCompleted()
                // The user's message to support went with this sync: the logs follow it, once, queued
                // with the next poll rather than from inside this transfer's completion.
                val feedback = dbSynchScheduler.sentFeedback
                if (feedback.isNotEmpty() && feedback == UserSettings.getUserFeedback(appContext)) {
                    PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove("upload_logs").apply()
                    logsDue = true
                }
            } else AppLogger.warn("Synch file upload failed $fileInQueue")
            return false
        }
        return when (fileInQueue.trackingMode) {
            TrackingMode.trackDlFile -> {
                if (fileInQueue.operation != FileOperation.download) return false
                dbSynchScheduler.processFetchedSynchFile(fileInQueue, dbSynchScheduler.timeWhenSynchUlSentMs)
                dbSynchScheduler.synchState == DbSynchScheduler.SynchState.ok
            }
            TrackingMode.updateStatusDB -> {
                if (done && fileInQueue.operation == FileOperation.upload)
                    dbHelper.updateFileRemoteStatus(fileInQueue.localFolder, fileInQueue.localName, "Y")
                else if (done)
                    dbHelper.updateFileLocalStatus(fileInQueue.localFolder, fileInQueue.localName, "Y")
                false
            }
            else -> false
        }
    }

    fun getFileNames() = FileNames

    /**
     * The files being written now, by folder: in the log folder, the current log.
     */
    object FileNames {
        fun getFolderFileName(folder: FolderType): String =
            if (folder == FolderType.logs) AppLogger.getLogFileName() else ""
    }

    fun pendingUpdateCount(): Long = dbHelper.getCountOfObjectsNotYetInServer()

    /**
     * A server "oper" object: its numbers are the parameters that getLongSetting reads, and
     * SYNCH_NEXT_PERIOD_MS sets when the sync polls next.
     */
    fun applyOperation(item: SyncParser.LoadItem): Boolean {
        val edit = params.edit()
        for ((key, value) in item.attributes) {
            if (key == "SYNCH_NEXT_PERIOD_MS") dbSynchScheduler.setNextPollPeriod(value)
            else value.toLongOrNull()?.let { edit.putLong(key, it) }
        }
        edit.apply()
        return true
    }

    fun getLongSetting(key: String, default: Long): Long = params.getLong(key, default)

    fun getBoolSetting(context: Context, key: String): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false)

    fun getStringSetting(context: Context, key: String): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString(key, "") ?: ""

    fun findItem(localId: Long): ProsItem? = dbHelper.getObject(localId)?.let { ProsItem(dbHelper, it) }

    fun findObj(localId: Long): ProsObj? = findItem(localId)

    /** A picture of the project's location pictures, the list of type lst_proj_pict. */
    fun isLocationObj(obj: ProsObj): Boolean = dbHelper.getObject(obj.obj.listId)?.type == "lst_proj_pict"

    /** The picture becomes one of the project's location pictures: a copy of it in their list. */
    fun setLocationPicture(item: ProsItem) {
        val list = dbHelper.getProjLists(item.obj.projectId).firstOrNull { it.type == "lst_proj_pict" }
            ?: DBobj(item.obj.projectId, 0, "lst_proj_pict", "ACT", "Sijaintikuvat", 0, 0, 0, "n").also { ItemList(dbHelper, it).update() }
        item.copyObject().apply {
            obj.listId = list.objectId
            deleteAttribute("parent_obs")
            update()
        }
    }

    /**
     * Saves the item; a recorded sound is then queued for upload.
     */
    fun saveItem(item: ProsItem) {
        item.update()
        if (!item.isPicture() && item.getStr("file_name") != "?#?") {
            val dir = FileUtils.getFolderDirName(FolderType.sounds)
            val name = item.soundFileName(false)
            val size = FileUtils.getValidFileSize(item.localSoundPathName(false))
            if (size > 0 && dbHelper.getFile(dir, name) == null) dbHelper.insertFile(sentFile(item, dir, name, size))
        }
    }

    private fun sentFile(item: ProsItem, dir: String, name: String, size: Long) =
        SqliteDBHelper.DBfile(item.obj.projectId, item.id, dir, name, name, size, 0, System.currentTimeMillis(), 0, "n", "Y",
            SqliteDBHelper.CacheKeepMode)

    /**
     * Queues the item's picture and its thumbnail for upload.
     */
    fun sendPicture(itemId: Long, priority: Boolean) {
        val item = findItem(itemId) ?: return
        val name = item.pictureFileName(false)
        for (folder in listOf(FolderType.images, FolderType.thumps)) {
            val size = FileUtils.getValidFileSize(FileUtils.getFolderFilePath(folder, name))
            if (size > 0) dbHelper.updateFile(sentFile(item, FileUtils.getFolderDirName(folder), name, size))
        }
    }

    /**
     * The selected report's request to the report server: the report with its recipients and
     * options, sent to the server's Reports folder under the report key (as key.json) before the
     * server is asked for it. "" when it could not be sent.
     */
    fun buildReport(context: Context, key: String = reportKey(), save: Boolean = false, generateHtml: Boolean = true,
                    generateObsId: Boolean = false, flags: Map<String, Boolean> = mapOf()): String {
        val report = selectedObj ?: return ""
        val control = ProsObj(dbHelper, DBobj(report.obj.projectId, report.id, "report_req", "ACT", report.text, System.currentTimeMillis(), 0, 0, "n"))
        control.jsonStart()
        control.addJson("obj_type", "report_req")
        control.addJson("report_id", report.objExtId())
        control.addJson("text", report.text)
        ReportConfigurer(this, context, save, generateHtml, generateObsId).applyReportSettings(control)
        flags.forEach { (k, v) -> control.addJson(k, if (v) "Y" else "n") }
        control.jsonLast()
        val file = File(FileUtils.getFolderFilePath(FolderType.reports, "$key.json"))
        file.writeText(control.jsonString)
        val sent = S3FileTransfer(context, false).uploadFile(file.path, FileUtils.getFolderName(FolderType.reports) + "/" + file.name)
        return if (sent > 0) control.jsonString else ""
    }

    /** The key of the selected report's page in the report server. */
    fun reportKey(): String = selectedObj!!.objExtId() + "_" + UserSettings.getDeviceKey() + ".html"

    private val requestedDownloads = HashSet<String>()

    /**
     * A picture file that another device made and this one lacks is fetched once from the server;
     * its end is broadcast as a file-ready notice.
     */
    fun downloadMedia(item: ProsItem, folder: FolderType) {
        val name = item.getOriginal("on-file-dl")?.getStr("file_name") ?: return
        if (name == "?#?" || !requestedDownloads.add(FileUtils.getFolderDirName(folder) + "/" + name)) return
        fileTransferManager?.downLoadFile(item.obj.projectId, item.id, folder, name, name, true, true, TrackingMode.updateStatusDB)
    }

    /**
     * The item's thumbnail is ready: the screens that show the item redraw it.
     */
    fun thumpNailCompressed(item: ProsItem) {
        AppLogger.debug("Thumbnail ready for ${item.id}")
        appContext.sendBroadcast(Intent(SyncParser.synchReadyAction).putExtra(SyncParser.itemIdExtra, item.id))
    }

    private val imageCompressor = ImageCompressor(this, dbHelper)

    /**
     * Compresses, rotates and thumbnails the item's picture, then sends it; see ImageCompressor.
     */
    fun processImage(item: ProsItem, requestedFileName: String?): String? = imageCompressor.processImage(item.id, requestedFileName)

    /**
     * Active items of all projects whose attribute has the value.
     */
    fun getItemsByAttr(attr: String, value: String): List<ProsItem> =
        dbHelper.getProjects().flatMap { dbHelper.getObjectsWithAttributeValue(it.objectId, attr, value) }
            .mapNotNull { findItem(it) }

    fun getListById(listId: Long, context: Context, withDeleted: Boolean): ItemList? {
        val obj = dbHelper.getObject(listId) ?: return null
        if (!obj.type.startsWith("lst") || (!withDeleted && obj.state != "ACT")) return null
        return ItemList(dbHelper, obj)
    }

    /**
     * The lists of the current project.
     */
    fun getAllLists(): List<ItemList> =
        currentProject?.let { p -> dbHelper.getProjLists(p.id).map { ItemList(dbHelper, it) } } ?: listOf()

    fun getCount(): Int = getAllLists().size

    /** The lists of a type whose name has the text, of the current project or of all. */
    fun findItems(text: String, type: String, currentOnly: Boolean): List<ItemList> =
        (if (currentOnly) listOfNotNull(currentProject?.id) else dbHelper.getProjects().map { it.objectId })
            .flatMap { dbHelper.getProjLists(it, textFilter = text) }.filter { it.type == type }.map { ItemList(dbHelper, it) }

    /** The row that adds a new object. */
    fun newItem(text: String): RefItem = createRefItem(this, text)

    fun findUserList(projectId: Long, context: Context, withDeleted: Boolean): ItemList? =
        dbHelper.getProjLists(projectId, withDeleted).firstOrNull { it.type == "lst_users" }?.let { ItemList(dbHelper, it) }

    /**
     * A list of the current project, saved by its first update().
     */
    fun newList(name: String): ItemList =
        ItemList(dbHelper, DBobj(currentProject!!.id, 0, "lst", "ACT", name, 0, 0, 0, "n"))

    /**
     * A new item, saved, at the end of the list parentId.
     */
    fun createItem(type: String, text: String, parentId: Long): ProsItem {
        val list = dbHelper.getObject(parentId)!!
        val item = ProsItem(dbHelper, DBobj(list.projectId, parentId, type, "ACT", text, 0, 0, 0, "n"))
        item.update()
        return item
    }

    /** An item shown before it is stored: saved only with save, and otherwise given its own negative id. */
    fun createItem(type: String, text: String, save: Boolean, parentId: Long): ProsItem {
        if (save) return createItem(type, text, parentId)
        return ProsItem(dbHelper, DBobj(currentProject?.id ?: 0, parentId, type, "ACT", text, 0, 0, 0, "n")).also { it.obj.objectId = unsavedId-- }
    }

    private var unsavedId = -1000L

    /** The items of a list, in their order. */
    fun getSortedChildren(context: Context, listId: Long): ArrayList<ProsObj> =
        ArrayList(dbHelper.getProjectItems(listId).map { ProsItem(dbHelper, it) })

    /**
     * Sets the item's state, or with null clears it.
     */
    fun updateItemState(item: ProsItem, state: String?) {
        if (state == null) item.deleteAttribute(ProsConst.obsFieldName) else item.putAttr(ProsConst.obsFieldName, state)
        item.update()
    }

    /**
     * All the projects: the project list matches the text against their main and own names.
     */
    fun getSearchResult(context: Context, text: String): List<ProjectSearch> =
        dbHelper.getProjects().map { ProjectSearch(dbHelper, it) }

    /**
     * The heading row of the projects whose main project is the project's.
     */
    fun createMainProject(project: ProjectSearch): NoteItem {
        val name = project.getMainProjectName()
        val obj = DBobj(0, 0, "ui_main_prj", "ACT", name, 0, 0, 0, "n")
        obj.objectId = -(20000000L + Math.abs(name.uppercase().hashCode()) % 1000000L)
        return NoteItem(dbHelper, obj)
    }

    /**
     * What the sync is doing, while it brings objects the list has not shown yet; "" otherwise.
     */
    fun getLoadStatus(hasItems: Boolean): String = when {
        dbSynchScheduler.synchState == DbSynchScheduler.SynchState.parsing -> "Ladataan tietoja ($updateStage)"
        !hasItems && dbSynchScheduler.synchState == DbSynchScheduler.SynchState.waiting -> "Odotetaan palvelinta"
        else -> ""
    }

    /**
     * The new-project dialog, for a project in the main project of the template project.
     */
    fun createProject(templateId: Long, activity: com.telrilio.pros.Activities.MainActivity) {
        val template = dbHelper.getObject(templateId) ?: return
        activity.newProjectDialog(ProjectSearch(dbHelper, template))
    }

    fun checkAccess(what: String, context: Context?, obj: ProsObj?): Boolean =
        currentProject?.hasPermissionTo(what, context, obj) ?: false

    companion object {
        /**
         * While a debugger holds the app, the server is polled less often.
         */
        fun isDebugPeriod(): Boolean = Debug.isDebuggerConnected()
    }
}
