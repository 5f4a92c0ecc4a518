package start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.AppLog

/**
 * Starts the program under Robolectric, as the README's start command does, and prints what it
 * did: the application from the manifest, then its log.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        println("Started ${RuntimeEnvironment.getApplication().javaClass.name}")
        println(AppLog.text())
    }
}
