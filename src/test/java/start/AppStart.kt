package start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.AppLog
import testutil.StandIn

/**
 * Starts the program under Robolectric, as the README's start command does, and prints what it
 * did: the application from the manifest, brought to the foreground against the stand-in server
 * (one already running at the setting's address, or one started here), then its log.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        if (!StandIn.running()) StandIn.server
        println("Started ${RuntimeEnvironment.getApplication().javaClass.name}, servers at ${System.getProperty("pros.server")}")
        StandIn.foreground()
        Thread.sleep(3000)
        println(AppLog.text())
    }
}
