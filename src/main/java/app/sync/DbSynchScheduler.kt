/*
 * Runs a poll-driven synch cycle with the server. Each poll() call checks timers and local or
 * remote changes. When a synch is due, it writes a JSON file of device info and changed objects
 * and hands out an upload transfer for it. Once the upload completes, synchFileUploadCompleted()
 * sends an asynchronous http request, and its reply string, put in awsHttpResult, is used on a
 * later poll. An "OK" reply turns the prepared download into one that poll hands out, and
 * processFetchedSynchFile() then parses the fetched file or schedules retries.
 * applicationStarted() must run before synching, because the context, manager and database are
 * used with !!; all other state lives in plain fields shared between these methods.
 */
package app.sync

import android.content.Context
import android.preference.PreferenceManager
import app.storage.cloud.DynamoTable
import app.storage.cloud.Endpoints
import com.telrilio.pros.Activities.UserSettings
import com.telrilio.pros.pros.services.FileInQueue
import com.telrilio.pros.pros.services.FileInQueue.FileOperation
import com.telrilio.pros.pros.services.FileInQueue.TrackingMode
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.FileUtils
import com.telrilio.pros.utils.FileUtils.FolderType
import com.telrilio.pros.utils.SqliteDBHelper
import com.telrilio.pros.utils.SystemInfo
import java.io.BufferedWriter
import java.io.File
import java.net.URLEncoder
import org.jetbrains.anko.doAsync

/**
 * Schedules synchronization of the local database with the server: a synch JSON file is uploaded,
 * the AWS lambda "mSynch" service is called over http, and the reply file is downloaded and parsed.
 */
class DbSynchScheduler() {
    companion object {
        /**
         * When true, poll() stops after stamping mTimeSinceLastSynchAllMs and never starts a
         * synch.
         */
        private val synchTestMode = false
    }
    /**
     * waiting is set when a synch starts or a retry is scheduled, parsing while the reply file is
     * parsed, ok after updateLastSynched(), failed when download retries run out, and idle in
     * applicationStarted().
     */
    enum class SynchState {idle, waiting, parsing, ok, failed }
    /**
     * Holds a timestamp, not a duration; 0 means nothing was checked yet, and poll() then starts a
     * synch right away.
     */
    private var mTimeSinceLastCheckedMs: Long = 0
    private var mTimeSinceLastSynchMs: Long = 0
    /**
     * Time of the last scheduled download retry; poll() waits awsDelaySynchUlRetryMs after it
     * while retries remain.
     */
    private var mTimeSinceLastRetryMs: Long = 0
    /**
     * Time of the last poll that passed the rate limits; it limits synch attempts to one per
     * awsPeriodSynchUlMs.
     */
    private var mTimeSinceLastSynchAllMs = 0L
    /**
     * Upload built by startSynchWithServer() and handed out once through PendingFileGetter.
     */
    internal var mFileTransferUL : FileInQueue? = null
    /**
     * Download ready to be handed out by poll(); set from the pending one on an "OK" reply or by a
     * retry.
     */
    private var mFileTransferDL : FileInQueue? = null
    /**
     * Built together with the upload but held back until the http reply says "OK".
     */
    private var mFileTransferDLPending : FileInQueue? = null
    /**
     * Remaining download attempts; set to awsDlRetryCount when a synch starts and lowered on each
     * failed download.
     */
    private var synchFileDlRetryCount = 0
    private var parserBusy = false
    /**
     * Volatile so that a value written on another thread is seen by the polling thread; a
     * non-empty value means a reply is waiting.
     */
    @Volatile var awsHttpResult = ""
    private var applicationRunning = false
    private var appContext :  Context?  = null
    private var dynamoTable: DynamoTable? = null
    private var pm: ProsManager? = null
    private var sqlite: SqliteDBHelper? = null
    private var mProjectAwsId: String? = null
    /**
     * Poll interval in ms sent by the server; 0 means none is set.
     */
    private var nextIntervall = 0
    /**
     * Counts cycles whose download retries all failed; above 1, poll() waits awsWaitToFixAppMs
     * between attempts.
     */
    private var retryCountFailed = 0
    var timeWhenSynchUlSentMs = 0L  // time the upload was sent; a scheduled DL is ignored if too late
    var synchState = SynchState.idle
    private var dlSynchFileName = "" //remember from sender, to wait for received file
    private var waitingSynchFile = "" //remember from sender, to wait for received file
    private var httpSynchReqBusy = false // waiting for http completed to schedule further DL operation
    private var httpSynchFile = ""   //stored to re-build dlSynchFileName
    private val localSynchFileName = "synch.json"
    private var usedDeviceName = "??"

    var firstTimeAfterStarted = true    //reset in app-started function, for continue parsing after started

    fun logUlSynchStatus(txt: String) {
        AppLogger.debug("Synch: ${getSynchIndex()} $txt")
    }

    // Reset retries after a completed synch and remember the synch time
    fun resetSynchRetry() {
        synchFileDlRetryCount = 0
        retryCountFailed = 0
        updateLastSynched()
    }

    fun getSynchIndex(): Int {
        // Reads the index that the next makeSynchFileName() call will use, defaulting to 1.
        return PreferenceManager.getDefaultSharedPreferences(appContext)
            .getInt("synch_file_ind", 1)
    }

    // Write the device info and the objects to synch into the local upload file
    fun makeSynchFile() {
        // The local file is always synch.json in the synchUl folder, so each cycle overwrites the
        // previous one.
        val filePathName = FileUtils.getFolderFilePath(FolderType.synchUl, localSynchFileName)
        logUlSynchStatus("makeSynchFile() $localSynchFileName")
        val timeStart = System.currentTimeMillis()

        val file = File(filePathName)
        // use() closes the writer even when writing throws.
        file.bufferedWriter().use { w ->
            w.write("[\n")
            // The device object comes first with no comma, and each later object is prefixed with
            // ",\n", so the output stays a valid JSON array.
            w.write(getDeviceJson( sqlite!!, appContext!!))
            // One query returns all candidates; filtering by prefix in separate passes puts
            // projects before lists and lists before items.
            val allAndPrjObjects = sqlite!!.getUpdatedObjectsAndAllProjects()

            addObjectsStarting(w, allAndPrjObjects, "prj")

            if ( UserSettings.isSynchItemsEnabled() ) {
                addObjectsStarting(w, allAndPrjObjects, "lst")
                addObjectsStarting(w, allAndPrjObjects, "itm")
            }
            w.write("\n]")
        }

        val timeEnd = System.currentTimeMillis()
        logUlSynchStatus("Make synch file time-perf ${timeEnd - timeStart} ms")
    }

    // Remote file name is "<device>/<index>_<uuid>.json"; the index is incremented for each upload
    fun makeSynchFileName(): String {

        val pref = PreferenceManager.getDefaultSharedPreferences(appContext)
        // Reads the index and stores it incremented: the first call uses 1 and stores 2, so each
        // upload name differs from the previous one on this device.
        val nextSynchIndex = pref.getInt("synch_file_ind", 1)
        pref.edit().putInt("synch_file_ind", 1 + nextSynchIndex).apply()

        usedDeviceName = UserSettings.getDeviceId()
        // If the device id equals the ?#? marker, the current time in ms is used as the folder
        // name.
        if ( usedDeviceName == "?#?" )
            usedDeviceName  = System.currentTimeMillis().toString()
        // Example: index 7 gives "<device>/7_<uuid>.json"; waitingSynchFile keeps only
        // "7_<uuid>.json" for the http request.
        waitingSynchFile = "${nextSynchIndex}_${UserSettings.getDeviceUuid()}.json"
        return "$usedDeviceName/$waitingSynchFile"
    }

    /**
     * Polling to make UL/DL of synch json file. Returns the next file transfer to perform, or null.
     */
    fun poll(): FileInQueue? {
        // hands out the pending upload once, recording when it was sent
        val pendingFileGetter = PendingFileGetter(this)

        // applicationStarted() and applicationStopped() call poll() with this flag false to drop
        // scheduled transfers and retries.
        if ( !applicationRunning) {
            mFileTransferUL = null
            mFileTransferDL = null
            synchFileDlRetryCount = 0
            return null
        }

        // handle http result from AWS
        if ( awsHttpResult.isNotEmpty()) {
            continueAfterAwsReply(awsHttpResult)
            awsHttpResult = ""
            httpSynchReqBusy = false
            return null
        }

        // do not poll while parsing or while waiting for the http reply
        if ( parserBusy || httpSynchReqBusy)
            return null

        // On the first poll after a start, a download file left on disk is parsed instead of
        // starting a new synch.
        if ( continueParsingAfterStarted())
            return null

        // An upload not yet handed out goes before all timing checks.
        val readyFile = pendingFileGetter()
        if (readyFile != null)
            return readyFile

        val timeNow = System.currentTimeMillis()
        var bSynchUpdate = false

        if (synchFileDlRetryCount > 0 ) {
            if (timeNow - mTimeSinceLastRetryMs < awsDelaySynchUlRetryMs)
                return null
            // startSynchWithServer() sets the counter to awsDlRetryCount. The first poll past the
            // retry delay lowers it by one and hands out nothing.
            if (synchFileDlRetryCount == awsDlRetryCount) {
                synchFileDlRetryCount--
                return null
            }
        }

        // scheduled download is accepted only shortly after the upload was sent
        mFileTransferDL?.let {
            // A download is accepted only within 120000 ms of the upload being sent; later, it is
            // dropped, including retries scheduled by processFetchedSynchFile().
            if (  timeNow - timeWhenSynchUlSentMs < 120000 ) {
                AppLogger.debug("Synch-DL")
                mFileTransferDL = null
                return it
            }
            else  {
                AppLogger.debug("Scheduled Synch-DL ignored as too late")
                mFileTransferDL = null
            }
        }

        // After the first check, at most one synch attempt is made per awsPeriodSynchUlMs (default
        // 5500 ms).
        if ( mTimeSinceLastCheckedMs > 0 && timeNow - mTimeSinceLastSynchAllMs < awsPeriodSynchUlMs )
            return null

        // After two or more failed cycles, poll() backs off for awsWaitToFixAppMs (default 180000
        // ms) from the last attempt.
        if ( retryCountFailed > 1 && timeNow - mTimeSinceLastSynchAllMs < awsWaitToFixAppMs ) {
            AppLogger.warn("Synch-Waiting more as synch failed $retryCountFailed")
            return null
        }

        // Stamped before deciding, so the rate limit also applies when no synch is started.
        mTimeSinceLastSynchAllMs = timeNow

        val  pendingUpdates = pm!!.pendingUpdateCount()
        if ( pendingUpdates > 0 )
            AppLogger.debug("Synch-Pending updated to synch $pendingUpdates")

        if ( synchTestMode ) {
            AppLogger.debug("Synch-test mode - ignore")
            return null
        }

        // check reasons to trigger synch upload
        if ( mTimeSinceLastCheckedMs == 0L) { //first
            AppLogger.info("Synch: startSynchProcedure - FIRST")
            bSynchUpdate = true
        }
        else
        if ( pendingUpdates > 0L) {
            bSynchUpdate = true
            AppLogger.info("Synch: startSynchProcedure - pendingUpdates $pendingUpdates")
        }
        else
            if (!pollNextTimerExpired()) {
                // Example: with the default of 11500 ms, the remote age is read every 92000 ms
                // during a debug period.
                val pollServerAgePeriodMs = if ( ProsManager.isDebugPeriod())
                    8 * awsPeriodPollServerAgeMs
                else
                    awsPeriodPollServerAgeMs

                if ( timeNow -  mTimeSinceLastCheckedMs > pollServerAgePeriodMs) {
                    // Stamped before the remote read, so a failed read also waits a full period.
                    mTimeSinceLastCheckedMs = timeNow
                    if ( tableAgeChanged()) {
                        bSynchUpdate = true
                        AppLogger.info( "Synch: startSynchProcedure - table age changed")
                    }
                }
            }
            else
                bSynchUpdate = true

        if ( bSynchUpdate ) {
            startSynchWithServer()
            // Settings are reloaded after the start, so changed values take effect from the next
            // cycle.
            updateParams()
        }
        // Returns the upload just created by startSynchWithServer(), or null when no synch was
        // started.
        return pendingFileGetter()
    }

    fun pollNextTimerExpired(): Boolean {
        // A server interval takes precedence; when it has passed since the last check, it is
        // cleared and true is returned. Example: nextIntervall 60000 with the last check 61 s ago
        // gives true.
        if ( nextIntervall > 0) {
            val timePast = System.currentTimeMillis() - mTimeSinceLastCheckedMs
            val nextPoll = timePast > nextIntervall
            if (nextPoll) {
                AppLogger.info("Synch: startSynchProcedure - refresh ${System.currentTimeMillis() - mTimeSinceLastCheckedMs} > nextIntervall: $nextIntervall")
                nextIntervall = 0
                return nextPoll
            }
        }

        // Otherwise true once awsPeriodSynchAllMs (default 180000 ms) has passed since the last
        // successful synch.
        val bRet = System.currentTimeMillis() - mTimeSinceLastSynchMs > awsPeriodSynchAllMs

        if ( bRet)
            AppLogger.info("Synch: startSynchProcedure - refresh ${System.currentTimeMillis() - mTimeSinceLastSynchMs} > awsPeriodSynchAllMs: $awsPeriodSynchAllMs")

        return bRet
    }

    // trigger re-checking of remote changes
    fun resetCheckTimers() {
        // 0 makes the next poll synch as if it were the first one.
        mTimeSinceLastCheckedMs = 0
        // -1 makes the next table age read count as a change.
        prevAge = -1
    }

    fun startSynchWithServer() {
        AppLogger.debug("startSynchWithServer() - start")
        // The name is made first because it increments the index; the download requests the same
        // remote name as the upload.
        httpSynchFile = makeSynchFileName()
        dlSynchFileName = httpSynchFile
        makeSynchFile()
        mFileTransferUL = makeFileTransferObjUL(httpSynchFile)

        // Arms the download retry counter that poll() and processFetchedSynchFile() count down.
        synchFileDlRetryCount = awsDlRetryCount
        mFileTransferDLPending = makeFileTransferObjDL(httpSynchFile)
        synchState = SynchState.waiting
    }

    // errors are not handled here; the synch process handles the http response (or its absence)
    fun synchFileUploadCompleted() {
        logUlSynchStatus( "UL file transferred - http request")
        // Blocks poll() until the reply is stored in awsHttpResult.
        httpSynchReqBusy = true
        apiMobileSynchAwsGet( waitingSynchFile,  usedDeviceName)
    }

    private var prevAge = -1L
    // compares the age of the active project in the AWS table with the previously seen age
    fun tableAgeChanged() : Boolean {
        // Without an activated project there is nothing to compare, so no change is reported.
        mProjectAwsId ?: return false
        try {
            val t1 = System.currentTimeMillis()
            if ( dynamoTable == null)
                // The table object is created once and reused.
                dynamoTable = DynamoTable("pro_objs")

            val doc  = dynamoTable!!.getItem(mProjectAwsId, "prj")
            // A missing item or age throws here; the catch below turns that into "no change".
            val age = doc!!["age"]!!.asLong()
            val t2 = System.currentTimeMillis() - t1
            AppLogger.debug("Synch-check project $mProjectAwsId age $age, previous $prevAge, timeMs $t2")
            // projectActivated() seeds prevAge with the project's update time, so activating a
            // project alone does not trigger a synch.
            return if (prevAge != age) {
                prevAge = age
                true
            } else
                false
        } catch (ex: Exception) {
            AppLogger.logException(ex, "Synch-Failed to check project from AWS DB")
            return false
        }
    }

    // store the time of the last successful synch, also for the next app start
    fun updateLastSynched() {
        // Both timers are set, and the time is persisted as "synch_last_ms", which
        // applicationStarted() reads back.
        mTimeSinceLastCheckedMs = System.currentTimeMillis()
        mTimeSinceLastSynchMs = System.currentTimeMillis()
        PreferenceManager.getDefaultSharedPreferences(appContext).edit()
            .putLong("synch_last_ms", mTimeSinceLastSynchMs).apply()
        synchState = SynchState.ok
    }

    fun updateParams() {
        // The defaults match the field initializers, so settings that are not present leave the
        // behavior unchanged.
        awsPeriodSynchAllMs = pm!!.getLongSetting("AWS_PERIOD_SYNCH_ALL_MS", 180000L)
        awsPeriodSynchUlMs = pm!!.getLongSetting("AWS_PERIOD_SYNCH_UL_MS", 5500L)
        awsPeriodPollServerAgeMs = pm!!.getLongSetting("AWS_PERIOD_POLL_SERVER_AGE_MS", 11500L)
        awsDelaySynchUlRetryMs = pm!!.getLongSetting("AWS_DELAY_SYNCH_UL_RETRY_MS", 30000L)
        awsWaitToFixAppMs = pm!!.getLongSetting("AWS_WAIT_TO_FIX_APP_MS", 180000L)
        awsDlRetryCount = pm!!.getLongSetting("AWS_DL_RETRY_COUNT", 4).toInt()
    }

    private fun makeFileTransferObjUL(file: String): FileInQueue {
        val dir = FileUtils.getFolderDirName(FolderType.synchUl)
        val localName = localSynchFileName
        val dest = FileUtils.getFolderName(FolderType.synchUl)
        // Uploads the local synch.json from the synchUl folder under the remote name given in
        // file.
        return FileInQueue(0, 0, dir, localName, dest,
                file, FileOperation.upload, true, true, TrackingMode.deleteAfterSent)
    }

    fun setNextPollPeriod(synchNextPeriodMsStr: String) {

        AppLogger.debug("Synch: setNextPollPeriod() SYNCH_NEXT_PERIOD_MS from server $synchNextPeriodMsStr")
        // A non-numeric value gives 0, which turns the server interval off.
        nextIntervall = synchNextPeriodMsStr.toIntOrNull() ?: 0
    }

    private fun makeFileTransferObjDL(file: String): FileInQueue {
        val dir = FileUtils.getFolderDirName(FolderType.synchDl)
        val localName = localSynchFileName
        val dest = FileUtils.getFolderName(FolderType.synchDl)
        return FileInQueue(0, 0, dir, localName, dest,
            file, FileOperation.download, true, false, TrackingMode.trackDlFile)
    }

    // writes all objects whose type starts with objStarting, except those that are not to be synched
    fun addObjectsStarting(out: BufferedWriter, objs: java.util.ArrayList<SqliteDBHelper.DBobj>, objStarting: String) {
        for (o in objs) {
            if (o.type.startsWith(objStarting)) {

                // Each object is wrapped first only to check whether it is excluded from synch.
                val obj = ProsObj(pm!!.dbHelper, o);
                if (obj.shouldNotSynchToServer())
                    continue;

                if (o.type.startsWith("lst")) {
                    val list = ItemList(sqlite!!, o)
                    out.write(",\n"); out.write(list.toJson())

                    logUlSynchStatus("age: ${list.getStr("age")} project ${list.text}")

                } else if (o.type.startsWith("itm")) {
                    val item = ProsItem(sqlite!!, o)
                    out.write( ",\n"); out.write(item.toJson())
                } else if (o.type.startsWith("prj")) {
                    val proj = ProjectSearch(sqlite!!, o)

                    out.write(",\n"); out.write(proj.toJson())

                    // a project request is sent once, then removed
                    if ( proj.getStr("req_new_proj") != "?#?") {
                        proj.deleteAttribute("req_new_proj")
                        proj.deleteAttribute("req_new_proj_tags")
                        proj.deleteAttribute("req_new_proj_users")
                        proj.update()

                    }

                }
            }
        }
    }

    /** The user's message in the sync file being sent, "" if none. */
    var sentFeedback = ""

    /**
     * Defaults that updateParams() replaces from the manager's settings.
     */
    private var awsPeriodSynchAllMs = 180000L
    private var awsPeriodSynchUlMs = 5500L
    private var awsPeriodPollServerAgeMs = 11500L
    private var awsDelaySynchUlRetryMs = 30000L
    private var awsWaitToFixAppMs = 180000L
    private var awsDlRetryCount = 4

    /**
     * Sets the project whose table age is polled by tableAgeChanged().
     */
    fun projectActivated(projectAwsId: String, updatedMs: Long) {
        mProjectAwsId = projectAwsId
        prevAge = updatedMs
    }

    fun getDeviceJson( sqlite: SqliteDBHelper, context: Context) : String {
        // The device record is built in memory on a DBobj of type "device", only to use ProsItem's
        // JSON helpers.
        val dbDevicObj = SqliteDBHelper.DBobj(0, 0,"device", "ACT", UserSettings.getDeviceId(), System.currentTimeMillis(), 0, 0, "n")
        val dbDevice = ProsItem( sqlite, dbDevicObj)
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val sampleRate = pref.getInt("sample_rate", 0)
        val sampleSetBytes = pref.getInt("sample_set_bytes", 0)

        // jsonStart() and jsonLast() enclose the fields added in between; jsonString then holds
        // the result.
        dbDevice.jsonStart()
        dbDevice.addJson("obj_type", dbDevice.getStr("obj_type"))
        dbDevice.addJson("if_vers", "2")
        dbDevice.addJson("report_vers", "3")
        dbDevice.addJson("user_name", UserSettings.getUserName())
        dbDevice.addJson("email", UserSettings.getEmail())
        dbDevice.addJson("device_id",  UserSettings.getDeviceId())
        dbDevice.addJson("device_uuid",  UserSettings.getDeviceUuid())
        dbDevice.addJson("sw_name", SystemInfo.getAppPackageName(context))
        dbDevice.addJson("sw_vers_name",  SystemInfo.getAppVersionName(context))
        dbDevice.addJson("sw_vers_id", SystemInfo.getAppVersionCode(context).toLong())
        dbDevice.addJson("device_name", SystemInfo.getDeviceModelName())
        dbDevice.addJson("sample_rate", sampleRate.toLong())
        dbDevice.addJson("sample_set_bytes", sampleSetBytes.toLong())
        dbDevice.addJson("updated_ms", System.currentTimeMillis())
        val feedback = UserSettings.getUserFeedback(context)
        // The feedback is sent only when it is non-empty, but sentFeedback is always updated, so
        // it matches the last file built.
        if ( feedback.isNotEmpty())  dbDevice.addJson("user_feedback", feedback)
        sentFeedback = feedback
        dbDevice.addTimeZoneToJson()
        dbDevice.jsonLast()

        return dbDevice.jsonString
    }

    //------------------------- service connection start/stop procedures ---------------
    fun applicationStarted(appContext: Context, pm: ProsManager, sqlite: SqliteDBHelper, timeLastSynch: Long) {

        // Polls with the flag off to clear old transfers before the new context and manager are
        // set.
        applicationRunning = false
        poll()
        synchState = SynchState.idle

        applicationRunning = true
        this.appContext  = appContext
        this.pm = pm
        this.sqlite = sqlite
        // Restores both timers from the persisted time; a timeLastSynch of 0 or less zeroes them,
        // so the first poll synchs right away.
        mTimeSinceLastCheckedMs = PreferenceManager.getDefaultSharedPreferences(appContext).getLong("synch_last_ms", 0)
        mTimeSinceLastSynchMs = mTimeSinceLastCheckedMs
        if ( timeLastSynch <= 0L) {
            mTimeSinceLastCheckedMs = 0L
            mTimeSinceLastSynchMs = 0L
        }
        // Cleared so that the rate limit does not hold back the first poll.
        mTimeSinceLastSynchAllMs = 0L

        updateParams()

        // Makes the next poll look for a download file left from before.
        firstTimeAfterStarted = true
    }

    fun applicationStopped() {

        applicationRunning = false
        poll()
    }

    // a downloaded synch file left from before the restart is parsed once
    fun continueParsingAfterStarted() : Boolean {
        if (firstTimeAfterStarted) {
            firstTimeAfterStarted = false
            // Only the first call after a start checks the file; later calls return false at once.
            if (FileUtils.isExistingFile(FileUtils.getFolderFilePath(FolderType.synchDl, localSynchFileName))) {
                AppLogger.info("Synch: DL - continue parsing synch json after re-start app")
                // The parse gets a time limit set 120000 ms in the past.
                parseSynchJsonFile(localSynchFileName, System.currentTimeMillis() - 120000L)
                return true
            }
        }
        return false
    }

    fun parseSynchJsonFile(fileName: String, timeoutLimitMs: Long) : Boolean {

        var res = false
        val fileToParse = FileUtils.getFolderFilePath( FolderType.synchDl, fileName)

        // When the parser is busy, res stays false, so the state falls back to waiting.
        if ( parserBusy) {
            AppLogger.warn("Synch-Skip as parser busy - debugging !?")
        }
        else {
            //start parsing
            parserBusy = true
            synchState = SynchState.parsing
            val t0 = System.currentTimeMillis()
            AppLogger.info("Synch-parsing..")
            val p = SyncParser(pm!!)
            res = p.parse(appContext!!, fileToParse, timeoutLimitMs )
            AppLogger.info("Synch-parsing completed - result $res , time-perf ${System.currentTimeMillis() - t0} ms")
            // The file is deleted whatever the result, so it is not parsed again after a restart.
            FileUtils.deleteFileAndGetSize(fileToParse)
            parserBusy = false
        }

        // Update synch status
        if ( res) {
            updateLastSynched()
        }
        else {
            AppLogger.warn("Continue parsing failed")
            synchState = SynchState.waiting
        }

        AppLogger.debug("Synch-Removed size ${FileUtils.deleteFileAndGetSize(fileToParse)} prev local file $fileToParse" )

        return res
    }

    fun mySleep(ms: Long) {
        // Any interruption of the sleep is ignored.
        try {
            Thread.sleep(ms)
        } catch (ex: Exception) {
        }
    }

    fun continueAfterAwsReply(httpResult: String) {

        when (httpResult) {
            "nop" -> {
                logUlSynchStatus("http completed nop, no file to DL")
                mFileTransferDLPending = null
                resetSynchRetry()
            }
            "OK" -> {
                // The pending download becomes the scheduled one, which poll() hands out within
                // the 120000 ms window.
                mFileTransferDLPending?.let {
                    mFileTransferDL = it
                    logUlSynchStatus("http completed OK, req file DL")
                }
            }
            else -> {
                // Any other reply pauses the calling thread for 16 s; no download is scheduled,
                // and the next attempt comes from poll()'s timers.
                AppLogger.warn("Synch: ERR waiting a bit")
                mySleep(16*1000L)
            }
        }
        httpSynchReqBusy = false
    }

    fun processFetchedSynchFile(fileInQueue: FileInQueue, timeoutLimitMs:Long) {
        // Only downloads are handled here; the upload completion goes to
        // synchFileUploadCompleted().
        if ( fileInQueue.operation != FileOperation.download)
            return

        var dlParseOk = false

        // An empty transfer counts as a failed attempt without being parsed.
        if ( fileInQueue.transferLength > 0) {
            AppLogger.debug("Synch-UL: file DL completed")
            dlParseOk = parseSynchJsonFile(fileInQueue.localName, timeoutLimitMs)
        }

        if ( dlParseOk )
            resetSynchRetry()
        else {              // possible retries
            // Example: with the counter at 3, two failed downloads each schedule a retry (2, then
            // 1), and the third ends the cycle as failed.
            synchFileDlRetryCount--
            if ( synchFileDlRetryCount > 0) {
                AppLogger.warn("Synch-Retry synch file DL - retry counter $synchFileDlRetryCount")
                mFileTransferDL = makeFileTransferObjDL(dlSynchFileName)
                mTimeSinceLastRetryMs = System.currentTimeMillis()
                synchState = SynchState.waiting
            } else {        // retries exceeded

                AppLogger.warn("Synch-stopped - retry synch count exceeded")
                // Clears the retry timer; retryCountFailed counts this cycle toward poll()'s
                // longer back-off.
                mTimeSinceLastRetryMs = 0
                retryCountFailed++
                synchState = SynchState.failed
            }
        }
    }

    // asks the mSynch service to process the uploaded file; the reply is handled in poll()
    fun apiMobileSynchAwsGet(fid: String, device: String) {
        // The file id and device name are URL-encoded as query parameters.
        val urlGet = Endpoints.url("https://sync-gateway.example/prod/msynch?fid=") + URLEncoder.encode(fid, "UTF-8") +
                "&device=" + URLEncoder.encode(device, "UTF-8")
        // The request runs off the calling thread, so this method returns before any reply
        // arrives.
        doAsync(null, SyncTask(this, urlGet))
    }
}
