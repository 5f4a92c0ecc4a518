package testutil

import org.junit.After
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord

/**
 * A test of the app's screens: the service it binds is destroyed after it, the audio source let
 * go, the sync stopped and the log closed.
 */
abstract class ScreenTest {
    protected var service: ServiceController<*>? = null

    @After
    fun tearDown() {
        service?.destroy()
        ShadowAudioRecord.clearSource()
        StandIn.pm.enterBackground()
        AppLog.close()
    }
}
