package testutil

import app.sync.ItemList
import org.junit.After
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord

/**
 * A test of the app's screens: the service it binds is destroyed after it, the audio source let
 * go, the sync stopped and the log closed.
 */
abstract class ScreenTest {
    protected var service: ServiceController<*>? = null

    /** Matti's report "Kierros 1" in Koulu (Espoo), his current project, with the service bound. */
    protected fun mattisRound(role: String = "role_admin", vararg params: Pair<String, Long>): ItemList {
        StandIn.registeredUser("Matti", *params)
        service = StandIn.boundService()
        StandIn.pm.currentProject = Screen.project("Koulu", "Espoo", role)
        return StandIn.pm.newList("Kierros 1").apply { update() }
    }

    @After
    fun tearDown() {
        service?.destroy()
        ShadowAudioRecord.clearSource()
        StandIn.pm.enterBackground()
        AppLog.close()
    }
}
