/*
 * Runs an Android bound service that records speech items and turns their audio into text through
 * the Cloud Speech gRPC API, either by streaming chunks live (realtime mode) or by sending a whole
 * recorded file (file mode). A single DecodeSpeech thread owns the work loop: each pass advances
 * the nested connection controller's state machine, waits for network, chooses a mode, then feeds
 * audio or watches for a decode timeout. The access token task builds the gRPC stub on the main
 * thread, and the loop learns of success only when speechApi becomes non-null. Transcripts return
 * through observer objects into speechToTextReady, which writes the text onto the item, drops it
 * from the queue and notifies the registered listeners. Timing limits live in one mutable
 * parameter holder that loadRemoteParams overwrites in place.
 */
package com.telrilio.pros.pros.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Binder
import android.os.IBinder
import android.preference.PreferenceManager
import android.text.TextUtils

import io.grpc.internal.DnsNameResolverProvider

import com.google.auth.Credentials
import com.google.auth.oauth2.AccessToken
import com.google.auth.oauth2.GoogleCredentials
import com.google.cloud.speech.v1.RecognitionAudio
import com.google.cloud.speech.v1.RecognitionConfig
import com.google.cloud.speech.v1.SpeechGrpc
import com.google.cloud.speech.v1.StreamingRecognitionConfig
import com.google.cloud.speech.v1.StreamingRecognizeRequest
import com.google.protobuf.ByteString

import app.sync.ProsItem
import app.sync.ProsManager
import app.storage.cloud.Endpoints
import com.google.cloud.speech.v1.RecognizeRequest
import com.telrilio.pros.pros.sanelin.ProsApplication
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.FileUtils
import com.telrilio.pros.utils.PcmToWavConverter
import com.telrilio.pros.utils.SystemInfo

import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.ManagedChannel
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Status
import io.grpc.okhttp.OkHttpChannelBuilder
import io.grpc.okhttp.OkHttpChannelProvider
import io.grpc.stub.StreamObserver

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URISyntaxException
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.max

/**
 * Clients bind, turn the IBinder from onBind into this instance with getServiceFromBinder, then
 * drive recording with startAudioRec and stopAudioRec and register Listener objects for results.
 * onCreate starts the decode thread and the file transfer manager; onDestroy stops both and closes
 * the gRPC channel.
 */
class ProsService : Service() {

    /**
     * Set when a connect attempt starts, and by the decode thread at startup if it is still zero.
     */
    private var lastTimeStartedMs : Long = 0
    /**
     * Created in onCreate with voiceCallback; calling startAudioRec or stopAudioRec before
     * onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var voiceRecorder : VoiceRecorder

    // Interface for clients that bind
    private val binder = SpeechBinder()

    // Resource caches
    @Volatile
    private var accessTokenTask: AccessTokenTask? = null
    /**
     * Written on the main thread by AccessTokenTask.onPostExecute and cleared by
     * releaseGrpcChannel on the decode thread, while the loop polls it; volatile keeps those
     * cross-thread reads current. Non-null means a channel and stub exist.
     */
    @Volatile
    private var speechApi : SpeechGrpc.SpeechStub? = null
    /**
     * Created in onCreate and handed to the ProsManager; the decode thread uses it to download the
     * credentials file.
     */
    private var fileTransferManager: FileTransferManager? = null
    /**
     * Persisted together with sampleRate in saveParams, and only when both are non-zero.
     */
    internal var sampleSetBytes : Int = 0
    /**
     * Restored from preferences and 0 when never saved; file decoding refuses items while it is 0,
     * and makeWav passes it to the WAV converter.
     */
    internal var sampleRate : Int = 0
    /**
     * Time of the last stopAudioRec; selectRealtimeMode waits waitForFileModeMs after it before
     * leaving realtime mode.
     */
    private var recStoppedMs : Long = 0
    /**
     * Shared between the recorder side and the decode thread, which reads recorded chunks from it.
     */
    internal val audioBuffer : AudioBuffer = AudioBuffer()
    /**
     * The one decode thread; it receives the same buffer the recorder fills, is started in
     * onCreate and joined by polling in onDestroy.
     */
    internal val decodeSpeech : DecodeSpeech = DecodeSpeech(audioBuffer)
    // Resources for Speech API
    private val listeners : ArrayList<Listener> = ArrayList()
    /**
     * Sentinel for "no transcript"; updateItemData compares against it to decide whether to write
     * text.
     */
    private val noText = "?"
    /**
     * Non-null only between startRecognizing and finishRecognizing; recognizeRealtime silently
     * drops audio while it is null.
     */
    private var requestStream : StreamObserver<StreamingRecognizeRequest>? = null
    /**
     * Passed to the VoiceRecorder in onCreate as its callback.
     */
    private val voiceCallback = VoiceInputCallback(this)

    /**
     * Defaults in constructor order, matching the fallbacks in loadRemoteParams: for example 65000
     * is maxDecodeRtMs, 3 is maxRetryFile and 1800000 ms (30 minutes) is releaseSpeechServMs.
     */
    private var serviceParams = ServiceSystemParams(
        1000,
    65000,
        90000,
    120000,
    300000,
    10000,
    30000,
    5000,
        700,
        200,
        3,
        1800000,
    )
    /**
     * Set on every startAudioRec; when false, addItem and selectRealtimeMode steer the decoder
     * into file mode.
     */
    private var realtimeRecording = true

    /**
     * Mutable holder of millisecond limits plus one retry count; a single instance is read by the
     * decode loop and overwritten field by field by loadRemoteParams.
     */
    class ServiceSystemParams (
        var waitForFileModeMs: Long,
        var maxDecodeRtMs: Long,
        var maxDecodeFileMs: Long,
        var waitAfterFailedMs: Long,
        var disconnectSpeechServMs: Long,
        var awsReloadCredentialsMs: Long,
        var loggingPeriodMs: Long,
        var waitNetworkMs: Long,
        var waitAfterIssueMs: Long,
        var mainLoopMs: Long,
        var maxRetryFile: Long,
        var releaseSpeechServMs: Long,
    ) {
        /**
         * The same reference is equal at once; otherwise the other object must be a
         * ServiceSystemParams with all twelve fields equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this !== other) {
                if (!(other is ServiceSystemParams) ||
                    waitForFileModeMs != other.waitForFileModeMs ||
                    maxDecodeRtMs != other.maxDecodeRtMs ||
                    maxDecodeFileMs != other.maxDecodeFileMs ||
                    waitAfterFailedMs != other.waitAfterFailedMs ||
                    disconnectSpeechServMs != other.disconnectSpeechServMs ||
                    awsReloadCredentialsMs != other.awsReloadCredentialsMs ||
                    loggingPeriodMs != other.loggingPeriodMs ||
                    waitNetworkMs != other.waitNetworkMs ||
                    waitAfterIssueMs != other.waitAfterIssueMs ||
                    mainLoopMs != other.mainLoopMs ||
                    maxRetryFile != other.maxRetryFile ||
                    releaseSpeechServMs != other.releaseSpeechServMs) {
                    return false
                }
            }
            return true
        }

        /**
         * Folds all twelve fields with the usual 31 multiplier in the same order equals compares
         * them, so equal instances hash alike; the value follows the current field values.
         */
        override fun hashCode(): Int {
            var result = waitForFileModeMs.hashCode()
            result = 31 * result + maxDecodeRtMs.hashCode()
            result = 31 * result + maxDecodeFileMs.hashCode()
            result = 31 * result + waitAfterFailedMs.hashCode()
            result = 31 * result + disconnectSpeechServMs.hashCode()
            result = 31 * result + awsReloadCredentialsMs.hashCode()
            result = 31 * result + loggingPeriodMs.hashCode()
            result = 31 * result + waitNetworkMs.hashCode()
            result = 31 * result + waitAfterIssueMs.hashCode()
            result = 31 * result + mainLoopMs.hashCode()
            result = 31 * result + maxRetryFile.hashCode()
            result = 31 * result + releaseSpeechServMs.hashCode()
            return result
        }

        /**
         * Labels each value with its remote setting key prefixed by "m", for example
         * "mSPT_MAIN_LOOP_MS=200".
         */
        override fun toString(): String {
            return "serviceSystemParams(" +
                    "mSPT_WAIT_FOR_FILE_MODE_MS=$waitForFileModeMs" +
                    ", mSPT_MAX_TIME_TO_DECODE_RT_MS=$maxDecodeRtMs" +
                    ", mSPT_MAX_TIME_TO_DECODE_FILE_MS=$maxDecodeFileMs" +
                    ", mSPT_WAIT_AFTER_FAILED_MS=$waitAfterFailedMs" +
                    ", mSPT_TO_DISCONNECT_SPEECH_SERV_MS=$disconnectSpeechServMs" +
                    ", mSPT_AWS_RELOAD_CREDENTIALS_MS=$awsReloadCredentialsMs" +
                    ", mSPT_LOGGING_PERIOD_MS=$loggingPeriodMs" +
                    ", mSPT_WAIT_NETWORK_MS=$waitNetworkMs" +
                    ", mSPT_WAIT_AFTER_ISSUE_MS=$waitAfterIssueMs" +
                    ", mSPT_MAIN_LOOP_MS=$mainLoopMs" +
                    ", mSPT_MAX_RETRY_FILE=$maxRetryFile" +
                    ", mSPT_RELEASE_SPEECH_SERV_MS=$releaseSpeechServMs" +
                    ')'
        }
    }

    /**
     * Connection controller states; the normal cycle is Idle, Connecting, Connected,
     * Disconnecting, then Idle again.
     */
    enum class GsttConnectionState {
        eGsttIdle,
        eGsttConnecting,
        eGsttConnected,
        eGsttDisconnecting
    }

    /**
     * Keeps at most one token task alive: onPostExecute clears accessTokenTask, so a second call
     * while one is running only logs. AsyncTask.execute must be called on the main thread, and
     * fetchAccessTokenFor is the outside entry point.
     */
    private fun fetchAccessToken() {
        if (accessTokenTask != null) {
            AppLogger.warn("GSTT fetchAccessToken() thread already running")
            return
        }

        AppLogger.info("GSTT fetchAccessToken() start thread")
        accessTokenTask = AccessTokenTask()
        accessTokenTask!!.execute()
    }

    /**
     * Returned from onBind so that bound clients can reach this service instance.
     */
    private inner class SpeechBinder : Binder() {
        fun getService(): ProsService {
            return this@ProsService
        }
    }

    /**
     * Last detected locale tag; it exists only so the language log line is written once per
     * change.
     */
    private var prevLanguage = ""

    /**
     * Builds a tag from the device locale, for example en and US give "en-US", and logs it when it
     * differs from prevLanguage; the tag itself is not used for recognition.
     */
    private fun getDefaultLanguageCode(): String {
        val lang = Locale.getDefault()
        val sb = StringBuilder(lang.language)

        val countryCode = lang.country
        if (!TextUtils.isEmpty(countryCode)) {
            sb.append("-")
            sb.append(countryCode)
        }

        if (prevLanguage != sb.toString()) {
            prevLanguage = sb.toString()
            AppLogger.info("GSTT Detected language: $prevLanguage, using: fi-FI")
        }

        // The recognition language is fixed regardless of the device locale
        return "fi-FI"
    }

    /**
     * The ProsManager comes from the application-wide instance, not from this service.
     */
    private fun getProsManager() : ProsManager {
        return ProsApplication.sharedManager
    }

    fun getServiceParams() : ServiceSystemParams {
        return serviceParams
    }

    fun getRealtimeRecording() : Boolean {
        return realtimeRecording
    }

    /**
     * Reads only the sample rate; 0 means none stored, which blocks file decoding until sampleRate
     * is set.
     */
    private fun restoreParams() {
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        sampleRate = prefs.getInt("sample_rate", 0)
        AppLogger.debug("GSTT restoreParams() Speech service sampleRate $sampleRate")
    }

    /**
     * Skips saving while either value is 0, so a run that never learned them does not overwrite
     * stored values with zeros.
     */
    private fun saveParams() {
        if (sampleRate != 0 && sampleSetBytes != 0) {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            prefs.edit()
                .putInt("sample_rate", sampleRate)
                .putInt("sample_set_bytes", sampleSetBytes)
                .apply()
        }
    }

    /**
     * Re-queues items whose speech_to_text_pending attribute is still "Y" in the database.
     */
    fun loadPendingItems() {
        decodeSpeech.getFromDbItemsWaitingDecoding()
    }

    /**
     * Overwrites every timing field from remote settings, falling back to the same defaults the
     * constructor used; called from initSpeechService before a connect is requested.
     */
    fun loadRemoteParams() {
        val remoteProsManager = getProsManager()

        serviceParams.waitForFileModeMs = remoteProsManager.getLongSetting("SPT_WAIT_FOR_FILE_MODE_MS", 1000)
        serviceParams.maxDecodeRtMs = remoteProsManager.getLongSetting("SPT_MAX_TIME_TO_DECODE_RT_MS", 65000)
        serviceParams.maxDecodeFileMs = remoteProsManager.getLongSetting("SPT_MAX_TIME_TO_DECODE_FILE_MS", 90000)
        serviceParams.waitAfterFailedMs = remoteProsManager.getLongSetting("SPT_WAIT_AFTER_FAILED_MS", 120000)
        serviceParams.disconnectSpeechServMs = remoteProsManager.getLongSetting("SPT_TO_DISCONNECT_SPEECH_SERV_MS", 300000)
        serviceParams.awsReloadCredentialsMs = remoteProsManager.getLongSetting("SPT_AWS_RELOAD_CREDENTIALS_MS", 10000)
        serviceParams.loggingPeriodMs = remoteProsManager.getLongSetting("SPT_LOGGING_PERIOD_MS", 30000)
        serviceParams.waitNetworkMs = remoteProsManager.getLongSetting("SPT_WAIT_NETWORK_MS", 5000)
        serviceParams.waitAfterIssueMs = remoteProsManager.getLongSetting("SPT_WAIT_AFTER_ISSUE_MS", 700)
        serviceParams.mainLoopMs = remoteProsManager.getLongSetting("SPT_MAIN_LOOP_MS", 200)
        serviceParams.maxRetryFile = remoteProsManager.getLongSetting("SPT_MAX_RETRY_FILE", 3)
        serviceParams.releaseSpeechServMs = remoteProsManager.getLongSetting("SPT_RELEASE_SPEECH_SERV_MS", 1800000)
    }

    /**
     * Treats a connecting network as available; the decode loop, isConfigReady and tryConnect all
     * gate on this.
     */
    fun networkAvailable() : Boolean {
        val connMgr = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Holds state shared by all instances: the token expiry and the connect request flag.
     */
    companion object {
        private val TAG = "ProsService"
        private val tokenValueKey = "access_token_value"
        private val tokenExpirationKey = "access_token_expiration_time"

        private val scopes = listOf("https://www.googleapis.com/auth/cloud-platform")
        private val speechHost = "speech.googleapis.com"
        private val speechPort = 443

        /**
         * Expiry of the current access token in epoch milliseconds, 0 until the first token
         * arrives; updateState derives the session lifetime from it.
         */
        private var tokenExpirationMs: Long = 0

        /**
         * Set by initSpeechService and consumed by updateState in the Idle state when the
         * credentials file is ready.
         */
        private var connectRequested = false

        fun getScopes() : List<String> {
            return scopes
        }

        fun getConnectRequested() : Boolean {
            return connectRequested
        }

        fun setConnectRequested(v: Boolean) {
            connectRequested = v
        }

        /**
         * Works only for binders returned by this service's onBind; any other binder makes the
         * cast throw ClassCastException.
         */
        fun getServiceFromBinder(b: IBinder) : ProsService {
            return (b as SpeechBinder).getService()
        }

        /**
         * Lets outside code start the token task, whose private method is otherwise unreachable.
         */
        fun fetchAccessTokenFor(service: ProsService) = service.fetchAccessToken()
    }

    /**
     * Restores the sample rate before anything reads it, and starts the decode thread before the
     * file transfer manager exists; until then getFileTransferManager returns null and
     * startCredentialsDownload skips the download.
     */
    override fun onCreate() {
        super.onCreate()

        restoreParams()
        voiceRecorder = VoiceRecorder(voiceCallback)
        decodeSpeech.start()
        audioBuffer.onResume()
        fileTransferManager = FileTransferManager(applicationContext)
        fileTransferManager!!.start()
        getProsManager().setFileTransferManager(fileTransferManager!!)
    }

    /**
     * waitToTerminate blocks until the decode loop has exited, so the channel is released only
     * after the loop stops using it.
     */
    override fun onDestroy() {
        super.onDestroy()

        saveParams()
        fileTransferManager?.stop()
        decodeSpeech.waitToTerminate()
        releaseGrpcChannel()
    }

    /**
     * Shuts the channel down and waits up to 5 seconds, then clears speechApi either way; that
     * null is what the Disconnecting state polls for.
     */
    internal fun releaseGrpcChannel() {
        // Release the gRPC channel.
        if (speechApi != null) {
            AppLogger.info("GSTT release_gRPC_channel() - closing channel")

            val channel = speechApi!!.channel as ManagedChannel
            if (channel != null) {
                if (!channel.isShutdown) {
                    try {
                        channel.shutdown().awaitTermination(5, TimeUnit.SECONDS)
                    } catch (e: InterruptedException) {
                        AppLogger.error("GSTT Error shutting down the gRPC channel. $e")
                    }
                } else {
                    AppLogger.debug("GSTT release_gRPC_channel() isShutDown")
                }
            } else {
                AppLogger.info("GSTT release_gRPC_channel() channel == null")
            }

            // Clearing the stub moves the controller from Disconnecting to Idle on its next pass.
            speechApi = null
        } else {
            AppLogger.info("GSTT release_gRPC_channel() called when mApi is null")
        }
    }

    /**
     * Only loads settings and raises the flag; the connection itself is made later on the decode
     * thread by updateState once the credentials file is present.
     */
    fun initSpeechService() {
        loadRemoteParams()

        setConnectRequested(true)
    }

    /**
     * Requires both a network and a built stub; selectRealtimeMode uses this to choose between
     * modes.
     */
    fun isSpeechReady() : Boolean {
        return networkAvailable() && speechApi != null
    }

    /**
     * Records the stop time before stopping the recorder, then recordingStopped writes the item's
     * recording statistics.
     */
    fun stopAudioRec() {
        recStoppedMs = System.currentTimeMillis()
        voiceRecorder.stopRecording()
        decodeSpeech.recordingStopped()
    }

    /**
     * Reads the whole stream into memory with ByteString.readFrom and sends one unary recognize
     * call whose result goes to fileResponseObserver. If speechApi is null the !! throws inside
     * the try, only a log is written and no request is sent, so the decode thread keeps waiting
     * until the file timeout fires.
     */
    fun recognizeInputStream(stream: InputStream, sample: Int) {
        try {
            val api = speechApi!!
            val request = RecognizeRequest.newBuilder()
            val config = RecognitionConfig.newBuilder()
                .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                .setLanguageCode(getDefaultLanguageCode())
                .setMaxAlternatives(1)
                .setEnableAutomaticPunctuation(true)
                .setSampleRateHertz(sample)
                .build()
            request.setConfig(config)

            val audio = RecognitionAudio.newBuilder()
                .setContent(ByteString.readFrom(stream))
                .build()
            request.setAudio(audio)

            api.recognize(request.build(), fileResponseObserver)
        } catch (e: Exception) {
            AppLogger.logException(e, "GSTT recognizeInputStream() Error loading the input")
        }
    }

    /**
     * Sends the audio to the Cloud Speech API.
     */
    fun recognizeRealtime(data: ByteArray) {
        // Without an open streaming session the chunk is dropped.
        val currentRequestStream: StreamObserver<StreamingRecognizeRequest> = requestStream ?: return
        // Copies the whole chunk into an immutable ByteString for the request.
        val request: StreamingRecognizeRequest = StreamingRecognizeRequest.newBuilder()
            .setAudioContent(ByteString.copyFrom(data, 0, data.size))
            .build()
        currentRequestStream.onNext(request)
    }

    fun getFileTransferManager() : FileTransferManager? {
        return fileTransferManager
    }

    /**
     * Background thread that owns decoding. Items wait in a locked queue; the loop either streams
     * the buffer live or sends the head item's recorded file, then waits for a result or a
     * timeout. The remaining flags are changed mainly from this thread, although addItem and
     * recordingStopped run on the caller's thread.
     */
    inner class DecodeSpeech(audioBuffer: AudioBuffer) : Thread() {
        /**
         * Guarded by lockObject; the head is the next item for file decoding, and items stay in it
         * until a decode succeeds or they are dropped.
         */
        private val queue = mutableListOf<ProsItem>()
        private val lockObject = Object()
        /**
         * Item whose transcript is awaited; cleared after success or a timeout.
         */
        private var currentItem: ProsItem? = null
        /**
         * True while a realtime streaming session is open and audio is still being sent.
         */
        private var sendingAudio = false
        private var speechBuffer: AudioBuffer = audioBuffer
        private var realtimeMode = true
        /**
         * True from the moment all audio has been sent until a result or a timeout; while true no
         * new decode starts.
         */
        private var waitingSpeechDecode = false
        /**
         * Set in addItem; recordingStopped subtracts it to get rec_time.
         */
        private var recStartedMs = 0L
        /**
         * Start of the wait for a result; both timeout checks and the decode time attributes
         * measure from it.
         */
        private var decodeTimeoutStartedMs = 0L
        /**
         * Set when the buffer overflows during realtime streaming; realtime results are then
         * ignored until selectRealtimeMode clears it.
         */
        private var ignoreSpeechByOverflow = false
        /**
         * Start of a back-off after a failure, 0 when none is active; the loop idles until
         * waitStartedMs plus waitPeriodMs has passed.
         */
        private var waitStartedMs = 0L
        private var waitPeriodMs = 0L
        /**
         * Consecutive file decode timeouts for the current head item; reset on success or when the
         * item is dropped.
         */
        private var failedCount = 0
        private var googleConnController = GoogleSpeechToTextConnController()
        private var shutDownRequested = false
        private var running = false

        fun getService() = this@ProsService

        /**
         * State machine for the speech connection, advanced by updateState once per loop pass and
         * nudged by tryConnect when there is work.
         */
        inner class GoogleSpeechToTextConnController {
            fun getDecodeSpeech() = this@DecodeSpeech

            private var state : GsttConnectionState = GsttConnectionState.eGsttIdle
            /**
             * Time limit for the Disconnecting state, after which Idle is forced.
             */
            private var disconnectDeadlineMs = 0L
            /**
             * Remaining time before the connection is refreshed; each Connected pass subtracts the
             * elapsed time.
             */
            private var sessionLifetimeMs: Long = 0
            /**
             * Reset to releaseSpeechServMs on activity; only requestDisconnect makes it negative,
             * and a negative value triggers the disconnect.
             */
            private var idleCountdownMs: Long = 0
            private var lastTickMs = 0L
            /**
             * Throttles credential downloads to one per awsReloadCredentialsMs.
             */
            private var lastConfigCheckMs = 0L

            /**
             * A credentials file larger than 2000 bytes counts as present. Otherwise, with a
             * network, it starts at most one download per awsReloadCredentialsMs and returns false
             * until the file arrives; with the 10000 default, repeated calls within 10 seconds
             * start one download.
             */
            fun isConfigReady() : Boolean {
                val path = FileUtils.getFolderFilePath(FileUtils.FolderType.template, "google_android_cred_v1.json")
                val size = FileUtils.getFileSize(path)
                if (size > 2000) {
                    AppLogger.info("GSTT Config file size checked $size")
                    return true
                }
                if (!networkAvailable()) {
                    return false
                }
                if (System.currentTimeMillis() - lastConfigCheckMs > getServiceParams().awsReloadCredentialsMs) {
                    lastConfigCheckMs = System.currentTimeMillis()
                    startCredentialsDownload()
                }
                return false
            }

            /**
             * From Idle it connects at once, without the connectRequested flag, when network and
             * credentials are ready; in other states it only refreshes the idle timer. addItem
             * calls it on the recording caller's thread.
             */
            fun tryConnect() {
                resetDisconnectTimer()
                when (state) {
                    GsttConnectionState.eGsttIdle -> {
                        if (!networkAvailable()) return
                        if (isConfigReady()) connectToSpeechService() else return
                    }
                    else -> {
                    }
                }
            }

            /**
             * The state changes to Connecting before the task is posted, so later passes poll
             * instead of posting again.
             */
            fun connectToSpeechService() {
                state = GsttConnectionState.eGsttConnecting
                AppLogger.info("GSTT connecting")
                runConnectTask()
                lastTimeStartedMs = System.currentTimeMillis()
            }

            /**
             * lastTickMs is reset so time spent before this connect is not charged to the session
             * lifetime.
             */
            fun runConnectTask() {
                // start the connect on the main thread.
                SystemInfo.runOnMainThread(ProsServiceRunnable(this))
                lastTickMs = System.currentTimeMillis()
            }

            /**
             * Takes effect on the next Connected pass of updateState; during Connecting, the
             * transition to Connected overwrites it through resetDisconnectTimer.
             */
            fun requestDisconnect() {
                idleCountdownMs = -1L
            }

            fun isConnected() : Boolean {
                return state == GsttConnectionState.eGsttConnected
            }

            /**
             * Only a connected controller has a timer to refresh.
             */
            fun resetDisconnectTimer() {
                if (isConnected()) {
                    idleCountdownMs = getServiceParams().releaseSpeechServMs
                }
            }

            /**
             * Called at the top of every loop pass, even without a network, so the connection
             * progresses independently of decoding.
             */
            fun updateState() {
                when (state) {
                    GsttConnectionState.eGsttIdle -> {
                        if (getConnectRequested()) {
                            if (isConfigReady()) {
                                setConnectRequested(false)
                                connectToSpeechService()
                            }
                        }
                    }

                    GsttConnectionState.eGsttConnecting -> {
                        // poll for completion
                        if (speechApi != null) {
                            AppLogger.info("GSTT connected")
                            state = GsttConnectionState.eGsttConnected
                            resetDisconnectTimer()
                            // Refresh one minute before the token expires, but never sooner than
                            // 30 minutes: a token valid for 60 more minutes gives 59 minutes, one
                            // valid for 10 gives 30.
                            sessionLifetimeMs = max(tokenExpirationMs - System.currentTimeMillis() - 60000, 1800000L)
                        }
                    }

                    GsttConnectionState.eGsttConnected -> {
                        val msNow = System.currentTimeMillis()
                        val elapsed = msNow - lastTickMs

                        // The first tick after connecting, and any backward clock step, subtract
                        // nothing.
                        if (lastTickMs > 0 && elapsed > 0) {
                            sessionLifetimeMs -= elapsed
                        }
                        lastTickMs = System.currentTimeMillis()

                        // A negative idle countdown closes the channel and gives the server
                        // disconnectSpeechServMs to settle before Idle.
                        if (idleCountdownMs < 0) {
                            releaseGrpcChannel()

                            AppLogger.info("GSTT disconnecting")
                            state = GsttConnectionState.eGsttDisconnecting
                            disconnectDeadlineMs = System.currentTimeMillis() + getServiceParams().disconnectSpeechServMs
                        } else {
                            // When the lifetime runs out, the countdown restarts at 30 minutes and
                            // the connect task is posted again while the state stays Connected.
                            if (sessionLifetimeMs < 0) {
                                sessionLifetimeMs = 1800000L
                                runConnectTask()   // recovery
                            }
                        }
                    }

                    GsttConnectionState.eGsttDisconnecting -> {
                        // Past the deadline Idle is forced even if speechApi is still set.
                        if (disconnectDeadlineMs < System.currentTimeMillis()) {
                            state = GsttConnectionState.eGsttIdle
                            AppLogger.error("GSTT timeout while waiting for disconnect -> idle")
                        } else {
                            if (speechApi == null) {
                                state = GsttConnectionState.eGsttIdle
                                AppLogger.info("GSTT disconnected -> idle")
                            }
                        }
                    }
                }
            }
        }

        /**
         * Queries the database outside the lock, then adds under the lock only items whose id is
         * not already queued, so repeated calls create no duplicates.
         */
        fun getFromDbItemsWaitingDecoding() {
            var itmList = getProsManager().getItemsByAttr("speech_to_text_pending", "Y")
            synchronized(lockObject) {
                for (itmDB in itmList) {
                    var found = false
                    for (itm in queue) {
                        if (itmDB.id == itm.id) {
                            found = true
                            break
                        }
                    }

                    if (!found) {
                        queue.add(itmDB)
                        AppLogger.debug("GSTT From DB pending decoding $itmDB")
                    }
                }
            }
        }

        /**
         * Returns the head without removing it. If the head is still being recorded the result is
         * null, even when other items wait behind it.
         */
        fun getNextItem() : ProsItem? {
            synchronized(lockObject) {
                if (queue.size > 0) {
                    // The item still being recorded is skipped
                    if (speechBuffer.isRecording) {
                        if (speechBuffer.currentItemPublic!!.id != queue[0].id) {
                            return queue[0]
                        }
                    } else {
                        return queue[0]
                    }
                }

                return null
            }
        }


        // Only one thread shall write this, decoding thread excluding others.
        fun setWaitingSpeechDecode(v: Boolean) {
            if (v != waitingSpeechDecode) {
                AppLogger.debug("GSTT waitingSpeechDecode -> $v")
                waitingSpeechDecode = v
            }
        }

        fun getWaitingSpeechDecode() : Boolean {
            return waitingSpeechDecode
        }

        /**
         * Three phases: with no session and no pending result, the first available chunk opens a
         * stream at 16000 Hz (file mode uses the stored sampleRate instead) and is sent; with a
         * session open, further chunks are forwarded until recording stops, then the stream is
         * closed and the wait begins; while waiting, only the timeout is checked.
         */
        fun realTimeDecodeControl() {
            if (!sendingAudio && !getWaitingSpeechDecode()) {
                val buf = speechBuffer.readNextChunk()
                if (buf != null) {
                    sendingAudio = true
                    currentItem = speechBuffer.currentItemPublic

                    startRecognizing(16000)
                    recognizeRealtime(buf)
                } else {
                    mySleep(250)
                }
            } else if (!getWaitingSpeechDecode()) {
                // realtime protocol
                val buf = speechBuffer.readNextChunk()
                if (buf != null) {
                    recognizeRealtime(buf)
                }

                // The chunk read just above is sent before the stream is closed.
                if (!speechBuffer.isRecording) {
                    sendingAudio = false
                    setWaitingSpeechDecode(true)
                    decodeTimeoutStartedMs = System.currentTimeMillis()
                    finishRecognizing()
                }

                mySleep(20)
            } else {
                // Decode timeout monitoring
                checkRealtimeDecodingTimeout()
                mySleep(100)
            }
        }

        /**
         * Runs on the caller's thread from stopAudioRec. It stamps the recording time, the time
         * since decodeTimeoutStartedMs was last set and, in realtime mode, the buffer byte total
         * and high-water mark, then saves the item.
         */
        fun recordingStopped() {
            val msNow = System.currentTimeMillis()
            val item = speechBuffer.currentItemPublic
            if (item != null) {
                val recTimeMs = msNow - recStartedMs
                item.refreshAttr()
                item.putAttr("rec_time", recTimeMs.toString())
                item.putAttr("rec_decode_extra_time", (System.currentTimeMillis() - decodeTimeoutStartedMs).toString())
                if (realtimeMode) {
                    item.putAttr("rec_bytes", speechBuffer.getTotalBytes().toString())
                    item.putAttr("rec_high_wm", speechBuffer.getMaxCount().toString())
                    item.update()
                } else {
                    item.update()
                }
                AppLogger.debug("GSTT REC_STAT: TIM: $recTimeMs, sample_set: $sampleSetBytes, srate: $sampleRate, RT: $realtimeMode" +
                        ", bytes: ${speechBuffer.getTotalBytes()}, hwm: ${speechBuffer.getMaxCount()}, fileQ: ${queue.size}")
            }
        }

        // Chooses between realtime and file decoding
        fun selectRealtimeMode() {
            if (speechBuffer.isRecording) {
                if (speechBuffer.isFull) {
                    // The stream is closed before the mode flips, and its late results are
                    // discarded through ignoreSpeechByOverflow, since the item is then decoded
                    // from its file.
                    if (realtimeMode) {
                        ignoreSpeechByOverflow = true
                        finishRecognizing()
                    }
                    if (realtimeMode) {
                        AppLogger.warn("GSTT DecodeSpeech to FILE mode due to overflow")
                        realtimeMode = false
                    }
                }
                return
            }

            if (getWaitingSpeechDecode()) {
                return
            }

            if (realtimeMode && System.currentTimeMillis() - recStoppedMs > serviceParams.waitForFileModeMs) {
                if (!isSpeechReady() || queue.size > 0 || !getRealtimeRecording()) {
                    AppLogger.info("GSTT DecodeSpeech to FILE mode, queue size ${queue.size}")
                    realtimeMode = false
                }
            } else if (isSpeechReady() && queue.isEmpty() && getRealtimeRecording()) {
                ignoreSpeechByOverflow = false
                if (!realtimeMode) {
                    realtimeMode = true
                    AppLogger.info("GSTT DecodeSpeech to RT mode")
                }
            }
        }

        /**
         * Queues the credentials file for download into the template folder; with no transfer
         * manager yet, nothing happens.
         */
        fun startCredentialsDownload() {
            AppLogger.info("GSTT Start DL config file")
            val downloadQueue = getFileTransferManager()
            downloadQueue?.downLoadFile(0, 0, FileUtils.FolderType.template, "google_android_cred_v1.json", "google_android_cred_v1.json", false, true, FileInQueue.TrackingMode.none)
        }

        /**
         * The waiting flag and timer are set first, so a send that fails only in the log is
         * retried by checkFileDecodingTimeout. A missing file or a zero sample rate instead marks
         * the item as no longer pending and drops it from the queue at once, without retries.
         */
        fun startDecodingFile() {
            setWaitingSpeechDecode(true)
            decodeTimeoutStartedMs = System.currentTimeMillis()

            val path = FileUtils.getSoundFilePath(currentItem!!.soundFileName(true))
            val validSize = FileUtils.getValidFileSize(path)

            currentItem!!.refreshAttr()

            if (validSize > 0 && sampleRate > 0) {
                AppLogger.info("GSTT Rec file $path size $validSize")
                AppLogger.debug("GSTT SPEECH TO TEXT START ${currentItem!!.id}, RT: false")

                val stream : InputStream
                // decoding thread as parent
                try {
                    stream = FileInputStream(path)

                    recognizeInputStream(stream, sampleRate)
                } catch (ex: Exception) {
                    AppLogger.logException(ex, "ProsService:startDecodingFile()")
                    AppLogger.error("GSTT No audio raw file $path")
                }

                currentItem?.putAttr("rec_bytes", validSize.toString())
            } else {
                if (validSize > 0) {
                    AppLogger.error("GSTT Sample rate invalid for ${currentItem!!.id}")
                    currentItem?.putAttr("rec_fail", "Sample rate invalid ")
                } else {
                    AppLogger.error("GSTT Rec file missing $path")
                    currentItem?.putAttr("rec_fail", "Rec file missing")
                }

                currentItem?.putAttr("speech_to_text_pending", "n")
                currentItem?.update()
                removeItem(currentItem)
            }
        }

        // Called by Service when app is shutting down
        fun waitToTerminate() {
            shutDownRequested = true
            decodeSpeech.interrupt()

            while (running) {
                mySleep(10)
            }
        }

        /**
         * Loop order per pass: advance the connection, wait for network, ensure a connection, pick
         * a mode, honour any back-off, then do one step of decoding.
         */
        override fun run() {
            AppLogger.info("GSTT decodeSpeech thread started")

            // Gives the connection code a start time even before the first connect.
            if (lastTimeStartedMs <= 0) {
                lastTimeStartedMs = System.currentTimeMillis()
            }

            var loopCnt = 0
            var prevLogTimeMs = 0L
            running = true

            // mySleep swallows InterruptedException, which clears the interrupt flag, so
            // shutDownRequested is what reliably ends the loop.
            while (!Thread.currentThread().isInterrupted && !shutDownRequested) {
                googleConnController.updateState()

                if (!networkAvailable()) {
                    AppLogger.debug("GSTT decodeSpeech - wait for network")
                    mySleep(serviceParams.waitNetworkMs)
                    continue
                }

                googleConnController.tryConnect()

                // Until connected, the loop goes straight back to updateState, which polls the
                // connection's progress.
                if (!googleConnController.isConnected()) continue

                selectRealtimeMode()

                loopCnt++
                if (System.currentTimeMillis() - prevLogTimeMs > serviceParams.loggingPeriodMs) {
                    prevLogTimeMs = System.currentTimeMillis()
                    AppLogger.debug("GSTT decodeSpeech - loop $loopCnt")
                }

                // Part 1: wait after a failure

                if (waitStartedMs != 0L) {
                    // During a back-off, each pass sleeps waitAfterIssueMs and rechecks.
                    if (waitStartedMs + waitPeriodMs > System.currentTimeMillis()) {
                        AppLogger.debug("GSTT decodeSpeech - wait after problem")
                        mySleep(serviceParams.waitAfterIssueMs)
                        continue
                    }
                    waitStartedMs = 0L
                }

                // Part 2: control decoding

                if (realtimeMode) {
                    realTimeDecodeControl()
                } else {
                    // In file mode, either wait on the current item's result or start the next
                    // queued item.
                    if (getWaitingSpeechDecode()) {
                        // File decode timeout monitoring
                        checkFileDecodingTimeout()
                    } else {
                        currentItem = getNextItem()
                        if (currentItem != null) startDecodingFile()
                    }

                    // Only file mode sleeps here; realtime steps pace themselves with their own
                    // sleeps.
                    mySleep(serviceParams.mainLoopMs)
                }
            }

            running = false
            AppLogger.info("GSTT decodeSpeech thread terminated")
        }

        /**
         * Any exception from sleep, including an interrupt, is ignored, so the sleep may end
         * early.
         */
        fun mySleep(delayMs: Long) {
            try {
                sleep(delayMs)
            } catch (ignored: Exception) {
            }
        }

        /**
         * After maxDecodeFileMs without a result the item is retried after a waitAfterFailedMs
         * back-off; it stays at the queue head, so getNextItem returns it again. With the default
         * of 3, the fourth timeout (failedCount 4) drops it. The failure report then requests a
         * disconnect, so the retry uses a fresh connection.
         */
        fun checkFileDecodingTimeout() {
            if (currentItem == null) {
                AppLogger.error("GSTT Integrity error in file mode - no current")
                setWaitingSpeechDecode(false)
            } else {
                if (System.currentTimeMillis() - decodeTimeoutStartedMs > serviceParams.maxDecodeFileMs) {
                    AppLogger.error("GSTT File decode timeout for ${currentItem!!.id}, retry: $failedCount")
                    setWaitingSpeechDecode(false)

                    waitStartedMs = System.currentTimeMillis()
                    waitPeriodMs = serviceParams.waitAfterFailedMs

                    failedCount++

                    if (failedCount > serviceParams.maxRetryFile) {
                        removeItem(currentItem)
                        failedCount = 0
                    }

                    currentItem = null

                    decodeSpeech.speechToTextReady(true, !realtimeMode, null)
                }
            }
        }

        /**
         * Removes the first queued item with the same id and stops iterating at once, so the
         * removal does not disturb the loop; an item that is not queued is only logged.
         */
        fun removeItem(aItem: ProsItem?) {
            if (aItem == null) {
                AppLogger.error("GSTT removeItem is null")
            } else {
                synchronized(lockObject) {
                    var found = false
                    for (itm in queue) {
                        if (itm.id == aItem.id) {
                            queue.remove(itm)
                            found = true
                            break
                        }
                    }

                    if (!found) {
                        AppLogger.error("GSTT item to be removed " + aItem.toString() + " is not in list")
                    }
                }
            }
        }

        // Called when decoding completes, fails or times out
        fun speechToTextReady(aFailed: Boolean, aFileMode: Boolean, aText: String?) {
            var text = noText
            if (aText != null && aText.isNotEmpty()) {
                text = aText.trim()
            }

            if (!aFileMode && ignoreSpeechByOverflow) {
                AppLogger.warn("GSTT SPEECH TO TEXT IGNORE due to overflow $aText")
                return
            }

            if (aFailed) {
                AppLogger.warn("GSTT SPEECH TO TEXT FAILED")
                googleConnController.requestDisconnect()      // restart
            } else {
                AppLogger.debug("GSTT SPEECH TO TEXT COMPLETED $aText")

                googleConnController.resetDisconnectTimer()

                if (currentItem == null) {
                    setWaitingSpeechDecode(false)
                    AppLogger.error("GSTT speech ready w/o active item, text: $aText")
                } else {
                    updateItemData(text)

                    if (speechBuffer.resetIfCurrent(currentItem)) {
                        AppLogger.debug("GSTT released item from audio buffer after decoded from file")
                    }

                    failedCount = 0
                    if (currentItem!!.isActive()) {
                        this@ProsService.notifySpeechToText(currentItem!!)
                    }
                    removeItem(currentItem)
                    currentItem = null

                    setWaitingSpeechDecode(false)
                }
            }
        }

        /**
         * Records which mode produced the result, plus decode time and retry count in file mode,
         * then stores the text and clears the pending flag. Trimmed texts of 10 or more characters
         * get a final period: "hello there" becomes "hello there.", while "ok" stays "ok". The "?"
         * sentinel only clears the flag.
         */
        fun updateItemData(text: String) {
            currentItem!!.refreshAttr()

            if (realtimeMode) {
                currentItem!!.putAttr("rec_rt", "Y")
            } else {
                currentItem!!.putAttr("rec_rt", "n")
                currentItem!!.putAttr("rec_decode_time", (System.currentTimeMillis() - decodeTimeoutStartedMs).toString())
                currentItem!!.putAttr("decode_retry", failedCount.toString())
            }

            if (text != this@ProsService.noText) {
                AppLogger.debug("GSTT speech decoded for item $currentItem, text: $text")

                // Longer texts without a trailing period get one
                if (!text.endsWith(".") && text.length >= 10) {
                    currentItem!!.text = "$text."
                } else {
                    currentItem!!.text = text
                }

                currentItem!!.putAttr("speech_to_text_pending", "n")

                currentItem!!.update()
            } else {
                AppLogger.debug("GSTT no speech to text for $currentItem !")
                currentItem!!.putAttr("speech_to_text_pending", "n")
                currentItem!!.update()
            }
        }

        /**
         * With no current item, it simply leaves the wait and switches to file mode. After
         * maxDecodeRtMs it starts a waitAfterFailedMs back-off and changes to file mode; the item
         * is still queued, so file mode decodes it from its recording afterward.
         */
        fun checkRealtimeDecodingTimeout() {
            if (currentItem == null) {
                realtimeMode = false
                setWaitingSpeechDecode(false)
            } else if (System.currentTimeMillis() - decodeTimeoutStartedMs > serviceParams.maxDecodeRtMs) {
                AppLogger.warn("GSTT RT decode timeout for ${currentItem!!.id}")

                waitStartedMs = System.currentTimeMillis()
                waitPeriodMs = serviceParams.waitAfterFailedMs

                AppLogger.warn("GSTT DecodeSpeech to FILE mode, RT timeout")
                realtimeMode = false

                currentItem = null

                setWaitingSpeechDecode(false)
                failedCount = 0
            }
        }

        /**
         * Runs on the caller's thread from startAudioRec; a non-realtime recording forces file
         * mode before the item is queued, and tryConnect starts a connection from Idle if
         * possible.
         */
        fun addItem(aItem: ProsItem) {
            if (realtimeMode && !getRealtimeRecording()) realtimeMode = false

            recStartedMs = System.currentTimeMillis()
            synchronized(lockObject) { queue.add(aItem) }

            googleConnController.tryConnect()
        }
    }

    /**
     * Listeners run on whatever thread called speechToTextReady, with only the item id.
     */
    fun notifySpeechToText(itm: ProsItem) {
        for (listener in listeners) {
            listener.onItemChanged(itm.id)
        }
    }

    /**
     * Converts the raw recording to WAV using the current sampleRate and saves the item only when
     * the conversion reports success.
     */
    fun makeWav(itm: ProsItem?) {
        if (itm == null) return
        val rawFile = File(itm.localSoundPathName(true))

        val isSuccess = PcmToWavConverter.convertRawToWav(rawFile, File(itm.localSoundPathName(false)), sampleRate)
        if (isSuccess) {
            getProsManager().saveItem(itm)
        }
    }

    /**
     * Receives the id of an item whose transcript was just written.
     */
    interface Listener {
        fun onItemChanged(itemId: Long)
    }

    /**
     * The buffer starts recording this item before it is queued, so getNextItem already skips it
     * as in progress; the recorder starts last, once both sides are ready.
     */
    fun startAudioRec(itm: ProsItem, realtime: Boolean) {
        realtimeRecording = realtime
        audioBuffer.startRecording(itm)
        decodeSpeech.addItem(itm)

        AppLogger.debug("GSTT startAudioRec() itm: ${itm.id}, recType RT: $realtime")
        voiceRecorder.startRecording()
    }

    /**
     * Opens a bidirectional stream whose first message must be the configuration, with audio
     * following through recognizeRealtime; interim results are requested and single utterance is
     * off. With no stub, requestStream stays null and later chunks are dropped.
     */
    fun startRecognizing(sampleRateValue : Int) {
        AppLogger.debug("GSTT mAPI RT startRecognizing()")

        if (speechApi == null) {
            AppLogger.warn("GSTT startRecognizing() API not ready. Ignoring the request.")
            return
        }

        requestStream = speechApi!!.streamingRecognize(responseObserver)

        val recognitionConfig: RecognitionConfig = RecognitionConfig.newBuilder()
            .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
            .setLanguageCode(getDefaultLanguageCode())
            .setMaxAlternatives(1)
            .setEnableAutomaticPunctuation(true)
            .setSampleRateHertz(sampleRateValue)
            .build()

        val streamingRTConfig: StreamingRecognitionConfig = StreamingRecognitionConfig.newBuilder()
            .setConfig(recognitionConfig).setSingleUtterance(false).setInterimResults(true).build()

        val streamingRequest: StreamingRecognizeRequest = StreamingRecognizeRequest.newBuilder()
            .setStreamingConfig(streamingRTConfig).build()

        requestStream!!.onNext(streamingRequest)
    }

    /**
     * Half-closes the stream; final results still arrive at responseObserver afterward. Clearing
     * requestStream makes later chunks drop.
     */
    fun finishRecognizing() {
        val currentRequestStream : StreamObserver<StreamingRecognizeRequest> = requestStream ?: return
        AppLogger.debug("GSTT mAPI RT finishRecognizing()")

        currentRequestStream.onCompleted()
        requestStream = null
    }

    fun addSpeechToTextListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeSpeechToTextListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Treats any gRPC error as a failed decode, which requests a disconnect so the next decode
     * reconnects.
     */
    fun reportGrpcError(aFileMode : Boolean, threadThrowable: Throwable) {
        AppLogger.error("GSTT Error pro_gRpsError() fileMode: $aFileMode threadThrowable $threadThrowable")
        decodeSpeech.speechToTextReady(true, aFileMode, null)
    }

    // Path for realtime mode
    private val responseObserver : FinalTranscriptListener = FinalTranscriptListener(this)

    // Path for FILE mode
    private val fileResponseObserver : FileTranscriptListener = FileTranscriptListener(this)

    /**
     * Runs the credential work off the main thread and builds the channel and stub in
     * onPostExecute on the main thread.
     */
    private inner class AccessTokenTask : AsyncTask<Void, Void, AccessToken>() {

        override fun doInBackground(vararg voids: Void): AccessToken? {
            AppLogger.debug("GSTT ASYNCH doInBackground() - START")

            // The token is cached in private preferences named after TAG, keyed by value and
            // expiry in epoch milliseconds.
            val prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE)
            val tokenValue = prefs.getString(tokenValueKey, null)
            val expirationTime = prefs.getLong(tokenExpirationKey, -1)

            // Reuse the stored token while it is valid for at least 30 more minutes
            return if (tokenValue != null && expirationTime > 0 && expirationTime > System.currentTimeMillis() + 30 * 60 * 1000) {
                AccessToken(tokenValue, Date(expirationTime))
            } else try {
                // Otherwise a fresh token is obtained from the downloaded credentials file with
                // the cloud-platform scope and cached for later runs; any exception yields null.
                val exportPath = FileUtils.getFolderFilePath(FileUtils.FolderType.template, "google_android_cred_v1.json")
                val fin = FileInputStream(File(exportPath))

                val token = GoogleCredentials
                    .fromStream(fin)
                    .createScoped(getScopes())
                    .refreshAccessToken()

                prefs.edit()
                    .putString(tokenValueKey, token.tokenValue)
                    .putLong(tokenExpirationKey, token.expirationTime.time)
                    .apply()
                AppLogger.debug("GSTT ASYNCH got token")
                token
            } catch (e: Exception) {
                AppLogger.logException(e, "GSTT Failed to obtain access token.")
                AppLogger.error("GSTT ASYNCH no token")
                null
            }

        }

        // The task reference is cleared first, so a later fetch can run even when this one failed.
        // With a token it builds an OkHttp channel to the host and port chosen by Endpoints, with
        // DNS resolution and an interceptor that attaches the credentials.
        override fun onPostExecute(accessToken: AccessToken?) {
            accessTokenTask = null

            if (accessToken == null) {
                AppLogger.warn("GSTT ASYNCH onPostExecute() - START - no access token")
                return
            }

            AppLogger.info("GSTT ASYNCH onPostExecute() - START - with access token")

            // Producing gRPC Stub
            val channel = OkHttpChannelProvider()
                .builderForAddress(Endpoints.grpcHost(speechHost), Endpoints.grpcPort(speechPort))

            // Plaintext transport is used whenever Endpoints.local is set.
            if (Endpoints.local != null) channel.usePlaintext()
            channel.nameResolverFactory(DnsNameResolverProvider())
            (channel as OkHttpChannelBuilder).intercept(
                GoogleCredentialsInterceptor(GoogleCredentials(accessToken).createScoped(getScopes())),
            )

            val managedChannel : ManagedChannel = channel
                .build()

            // API
            val expTs : Date = accessToken.expirationTime
            // The expiry is stored before the stub is published, so updateState sees the right
            // expiry as soon as it notices the non-null speechApi.
            tokenExpirationMs = expTs.time
            speechApi = SpeechGrpc.newStub(managedChannel)
            AppLogger.info("GSTT ASYNCH mApi set $speechApi")
        }
    }

    /**
     * Client interceptor wrapping every call in a ProsServiceHeaderHandler that receives this
     * interceptor. It offers helpers that build the per-service URI, fetch request metadata from
     * the credentials and turn that metadata into gRPC headers.
     */
    internal class GoogleCredentialsInterceptor(credentials: Credentials) : ClientInterceptor {
        /**
         * These two internal fields are neither read nor written within this class.
         */
        internal var cached: Metadata? = null
        internal var cachedToken: Map<String, List<String>>? = null
        private val credentials: Credentials

        override fun <ReqT, RespT> interceptCall(
            method: MethodDescriptor<ReqT, RespT>,
            callOptions: CallOptions,
            next: Channel,
        ): ClientCall<ReqT, RespT> {
            // Each call is created on the next channel and then wrapped, so the handler can act on
            // it before it starts.
            return ProsServiceHeaderHandler(this, next, method, callOptions, next.newCall(method, callOptions))
        }

        /**
         * Each metadata key becomes an ASCII header key, and each value is added as a separate
         * entry: {"k": ["a", "b"]} gives two k headers. Null metadata gives an empty header set.
         */
        internal fun toHeaders(metadata: Map<String, List<String>>?): Metadata {
            val headers = Metadata()
            if (metadata != null) {
                for (key in metadata.keys) {
                    val headerKey: Metadata.Key<String> =
                        Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER)
                    for (value in metadata[key]!!) {
                        headers.put(headerKey, value)
                    }
                }
            } else {
                AppLogger.warn("GSTT toHeaders() metadata is null")
            }

            return headers
        }

        /**
         * Rebuilds the URI with port -1, which drops the port.
         */
        private fun removePort(uri: URI): URI {
            try {
                return URI(uri.scheme, uri.userInfo, uri.host, -1, uri.path, uri.query, uri.fragment)
            } catch (e: URISyntaxException) {
                throw Status.UNAUTHENTICATED
                    .withDescription("Unable to construct service URI after removing port")
                    .withCause(e)
                    .asException()
            }
        }

        internal fun buildServiceUri(channel: Channel, method: MethodDescriptor<*, *>): URI {
            var hostname: String? = channel.authority()
            if (hostname == null) {
                throw Status.UNAUTHENTICATED.withDescription("Channel has no authority").asException()
            } else {
                val serviceUrl = "/" + MethodDescriptor.extractFullServiceName(method.fullMethodName)!!

                var uri: URI
                try {
                    uri = URI("https", hostname, serviceUrl, null, null as String?)
                } catch (e: URISyntaxException) {
                    throw Status.UNAUTHENTICATED
                        .withDescription("Unable to construct service URI for auth")
                        .withCause(e)
                        .asException()
                }

                // The default HTTPS port is left out of the URI
                if (uri.port == 443) {
                    uri = removePort(uri)
                }

                return uri
            }
        }

        /**
         * Asks the credentials for request metadata for this service URI; an IOException becomes
         * an UNAUTHENTICATED status exception, so the call fails with an auth status.
         */
        internal fun fetchRequestMetadata(serviceUri: URI): Map<String, List<String>> {
            try {
                AppLogger.info("GSTT getRequestMetadata() uri: $serviceUri")
                return credentials.getRequestMetadata(serviceUri)
            } catch (e: IOException) {
                throw Status.UNAUTHENTICATED
                    .withCause(e)
                    .asException()
            }
        }

        /**
         * Stores the scoped credentials that fetchRequestMetadata queries.
         */
        init {
            this.credentials = credentials
        }
    }
}
