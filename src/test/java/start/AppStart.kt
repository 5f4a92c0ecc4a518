package start

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.AppLog
import testutil.StandIn

/**
 * Starts the program under Robolectric, as the README's start command does, and prints what it
 * did: the application from the manifest and its launcher activity, against the stand-in server
 * (one already running at the setting's address, or one started here), then its log.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        if (!StandIn.running()) StandIn.server
        val app = RuntimeEnvironment.getApplication()
        println("Started ${app.javaClass.name}, servers at ${System.getProperty("pros.server")}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Launcher: ${launch.component!!.className}")
        val service = StandIn.boundService()
        @Suppress("UNCHECKED_CAST")
        val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<android.app.Activity>, launch).setup()
        Thread.sleep(3000)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("Shown: ${launcher.get().title}; ${if (launcher.get().isFinishing) "finished" else "open"}; " +
            "opened next: ${shadowOf(app).nextStartedActivity?.component?.className ?: "nothing"}")
        println(AppLog.text())
        service.destroy()
    }
}
