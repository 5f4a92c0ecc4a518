package testutil

import android.app.Activity
import android.os.Looper
import android.preference.PreferenceManager
import app.sync.ProsManager
import com.telrilio.pros.Activities.UserSettings
import com.telrilio.pros.pros.sanelin.ProsApplication
import com.telrilio.pros.pros.services.FileTransferManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.net.URL
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The stand-in server at the address the tests' setting pros.server names, started once, and
 * the app set up to sync with it.
 */
object StandIn {
    val server: StandInServer by lazy { StandInServer(URL(System.getProperty("pros.server")).port).start() }

    /** Whether a stand-in already answers at the setting's address, started apart from the tests. */
    fun running(): Boolean = try {
        java.net.Socket("127.0.0.1", URL(System.getProperty("pros.server")).port).close(); true
    } catch (e: java.io.IOException) { false }

    /**
     * A registered user with short sync periods, as the server would have set them.
     */
    fun registeredUser(user: String, vararg params: Pair<String, Long>) {
        server
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_id", user)
            .putString("user_email", "$user@mail.example").putInt("reg_step", 3).commit()
        UserSettings.getOrCreateDeviceUuid(app)
        val edit = app.getSharedPreferences("ProsParams", 0).edit()
        (listOf("AWS_SYNCH_FILE_INITIAL_DELAY_MS" to 100L, "AWS_SYNCH_FILE_PERIOD_MS" to 100L, "AWS_PERIOD_SYNCH_UL_MS" to 200L,
            "AWS_DELAY_SYNCH_UL_RETRY_MS" to 300L) + params).forEach { edit.putLong(it.first, it.second) }
        edit.commit()
    }

    /**
     * ProsService as the system creates it for the activities that bind it; destroy it after.
     */
    fun boundService(): org.robolectric.android.controller.ServiceController<com.telrilio.pros.pros.services.ProsService> {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildService(com.telrilio.pros.pros.services.ProsService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            android.content.ComponentName(app, com.telrilio.pros.pros.services.ProsService::class.java), controller.get().onBind(android.content.Intent()))
        return controller
    }

    /** Brings the app to the foreground, which starts the sync. */
    fun foreground() = Robolectric.buildActivity(Activity::class.java).setup()

    /** Waits, running the main looper, until the condition holds. */
    fun waitFor(what: String, timeoutMs: Long = 20000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(50)
        }
        throw AssertionError("Timed out waiting: $what\n" + AppLog.text().takeLast(3000))
    }

    val pm: ProsManager get() = ProsApplication.sharedManager

    /** The microphone hears a 440 Hz tone at half of full scale, in 20 ms reads. */
    fun speakTone() {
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
    }
}
