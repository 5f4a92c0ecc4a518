/*
 * Robolectric test of the users screen of a project that exists on StandIn.server with three
 * users, opened by the admin Anna. Rows are role section headers, each followed by the users in
 * that role. rowOf finds a row by its first bracketed text, and menuOf opens the row's bottom
 * sheet through the given icon. Each change made on the screen, whether a user is dragged to
 * another section, added or removed, is expected to reach the server, which the test checks by
 * polling server.roleOf.
 */
package com.telrilio.pros.Activities

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.telrilio.pros.sanelin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import testutil.Screen.all
import testutil.Screen.idle
import testutil.Screen.rowTexts
import testutil.Screen.rows
import testutil.Screen.texts
import testutil.ScreenTest
import testutil.StandIn
import testutil.StandIn.pm
import testutil.StandIn.server
import testutil.StandIn.waitFor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UserRolesTest : ScreenTest() {
    /**
     * first throws NoSuchElementException when no row starts with that text.
     */
    private fun rowOf(act: MainActivity, text: String) = rows(act).first { texts(it).startsWith("[$text]") }

    /**
     * The icon id picks the menu: menuIcon is used on a section header, verticalIcons on a user's
     * row. idle() lets the sheet's fragment attach before it is looked up.
     */
    private fun menuOf(act: MainActivity, row: View, icon: Int): View {
        row.findViewById<View>(icon).performClick()
        idle()
        return act.supportFragmentManager.findFragmentByTag("ProsBottomDialog")!!.view!!
    }

    @Test
    fun rightsChangeByMovingAddingAndRemovingUsers() {
        // The returned external id maps to local ids through getLocalId, with "users-$ext" for the
        // users list and ext for the project.
        val ext = server.addProject("Koulu", mapOf("Anna" to "role_admin", "Liisa" to "role_reader", "Pekka" to "role_repair"))
        StandIn.registeredUser("Anna")
        service = StandIn.boundService()
        StandIn.foreground()
        // The users list arrives, and with it the e-mail address that tells Anna's own row.
        waitFor("the users") { pm.dbHelper.getLocalId("users-$ext")?.let { id -> pm.dbHelper.getProjectItems(id).any { it.text == "Anna" } } == true &&
            pm.findItem(pm.dbHelper.getProjectItems(pm.dbHelper.getLocalId("users-$ext")!!).first { it.text == "Anna" }.objectId)!!.getStr("email") != "" }
        val act = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("OBJ_ID", pm.dbHelper.getLocalId(ext)!!)).setup().get()
        // Opening the users list first shows a help dialog, which must be dismissed before the
        // rows are used.
        shadowOf(act).clickMenuItem(R.id.menu_users)
        val help = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(help).message.startsWith("Lisätäksesi uuden käyttäjän"))
        help.dismiss()
        // Pekka (role_repair) sits under Korjaaja and Liisa (role_reader) under Vieras.
        assertEquals(listOf("Hallinta", "Tarkastaja", "Korjaaja", "Pekka", "Vieras", "Liisa", "Ei oikeuksia"),
            rowTexts(act).map { it.substringAfter("[").substringBefore("]") })

        // Pekka, dragged above Korjaaja, is under Tarkastaja.
        val rv = act.findViewById<RecyclerView>(R.id.recyclerView)
        val pekka = rowOf(act, "Pekka")
        // The long click comes first, and then the touch events sent to the RecyclerView move the
        // row.
        pekka.performLongClick()
        fun touch(action: Int, y: Float) {
            val t = SystemClock.uptimeMillis()
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 20f, y, 0))
            idle()
        }
        // The touch starts 5 px below the top of Pekka's row.
        val y0 = pekka.top + 5f
        touch(MotionEvent.ACTION_DOWN, y0)
        for (i in 1..25) {
            // Integer division spreads the 56 px over 25 steps: step 1 moves 56*1/25 = 2 px and
            // step 25 moves the full 56 px.
            touch(MotionEvent.ACTION_MOVE, y0 - 56 * i / 25)
            rows(act)
        }
        // Releasing 56 px above the start drops Pekka above the Korjaaja header, which puts him at
        // the end of the Tarkastaja section.
        touch(MotionEvent.ACTION_UP, y0 - 56)
        // One second of main-looper time lets delayed work after the drop run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Index 2 directly follows the Tarkastaja header at index 1.
        assertEquals("[Pekka]", rowTexts(act)[2])
        waitFor("Pekka's new role on the server") { server.roleOf(ext, "Pekka") == "role_inspect" }

        // A new user, added from the guests' section; a cancelled one is not stored.
        val users = { pm.dbHelper.getProjectItems(pm.dbHelper.getLocalId("users-$ext")!!).map { it.text } }
        val before = users()
        menuOf(act, rowOf(act, "Vieras"), R.id.menuIcon).findViewById<View>(R.id.actionAdd).performClick()
        idle()
        // After "Peru" the stored users must be unchanged.
        all(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, Button::class.java).first { it.text == "Peru" }.performClick()
        idle()
        assertEquals(before, users())
        menuOf(act, rowOf(act, "Vieras"), R.id.menuIcon).findViewById<View>(R.id.actionAdd).performClick()
        idle()
        val info = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Käyttäjän tiedot", shadowOf(info).title)
        // The address is typed with spaces around it, and the row checked below shows it trimmed.
        all(info.window!!.decorView, EditText::class.java).let { it[0].setText("Olli"); it[1].setText(" olli@mail.example ") }
        all(info.window!!.decorView, Button::class.java).first { it.text == "Tallenna" }.performClick()
        idle()
        // The new user is expected to be the first row after the Vieras header, and users added
        // there get role_reader on the server.
        assertEquals("[Olli][olli@mail.example]", texts(rows(act)[rowTexts(act).indexOfFirst { it.startsWith("[Vieras]") } + 1]))
        waitFor("Olli on the server") { server.roleOf(ext, "Olli") == "role_reader" }

        menuOf(act, rowOf(act, "Liisa"), R.id.verticalIcons).findViewById<View>(R.id.actionRemove).performClick()
        idle()
        assertTrue(rowTexts(act).none { it.startsWith("[Liisa]") })
        // After removal the server reports no role at all.
        waitFor("Liisa's rights removed on the server") { server.roleOf(ext, "Liisa") == null }
    }
}
