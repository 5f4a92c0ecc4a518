/*
 * Drives MainActivity's item list with simulated touches under Robolectric, covering reordering in
 * drag mode, moving a list to another project, and swipe deletion with a permission check and
 * undo. items builds a fixed five-row list and opens it by OBJ_ID. gesture feeds the RecyclerView
 * a down, 25 move steps and an up, idling after each event, so the touch handling sees one
 * continuous drag. The results are checked on screen through rowTexts and in the database through
 * stored.
 */
package com.telrilio.pros.Activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.sync.ItemList
import app.sync.ProsItem
import app.sync.SyncParser
import com.telrilio.pros.sanelin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import testutil.Screen.idle
import testutil.Screen.openFirstMain
import testutil.Screen.project
import testutil.Screen.rowTexts
import testutil.Screen.rows
import testutil.Screen.texts
import testutil.ScreenTest
import testutil.StandIn.pm
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ListEditingTest : ScreenTest() {
    private lateinit var list: ItemList

    /** Matti's list: two observations, the second with an item after it, and two titles. */
    private fun items(role: String = "role_admin"): MainActivity {
        list = mattisRound(role)
        // The plain itm that follows the second observation is the row that moves along with it
        // when that observation is dragged.
        for ((type, text) in listOf("itm_title" to "Piha", "itm_obs" to "Halkeama", "itm_obs" to "Vuoto", "itm" to "Kastunut", "itm_title" to "Sisällä"))
            pm.createItem(type, text, list.id)
        return Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("OBJ_ID", list.id)).setup().get()
    }

    private fun stored() = pm.dbHelper.getProjectItems(list.id)

    private fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // The down time and event time are the same, and idle after each event lets the handlers
        // finish it before the next one comes.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        idle()
    }

    /** A finger on the list, moved step by step to (x, y) from the row's corner, and lifted; midway runs halfway. */
    private fun gesture(act: MainActivity, row: Int, dx: Int, dy: Int, midway: () -> Unit = {}) {
        val rv = act.findViewById<RecyclerView>(R.id.recyclerView)
        val r = rows(act)[row]
        touch(rv, MotionEvent.ACTION_DOWN, 20f, r.top + 5f)
        for (i in 1..25) {
            // The offset is split evenly in integer steps. For example, with dy -56 step 1 moves
            // by -56*1/25 = -2 px, and step 25 reaches the full -56.
            touch(rv, MotionEvent.ACTION_MOVE, 20f + dx * i / 25, r.top + 5f + dy * i / 25)
            rows(act)
            // midway runs at step 12 of 25, while the finger is still down.
            if (i == 12) midway()
        }
        touch(rv, MotionEvent.ACTION_UP, 20f + dx, r.top + 5f + dy)
        // The main looper is advanced by one second so that work posted with a delay after the
        // drop gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun reorderMovesAnObservationWithTheItemsAfterIt() {
        val act = items()
        shadowOf(act).clickMenuItem(R.id.menu_drag_drop)
        assertEquals("Tietokenttien järjestely", act.findViewById<TextView>(R.id.titleBar).text)
        // Vuoto, dragged by its handle above Halkeama, takes Kastunut along, past a tick of the screen's refresh.
        touch(rows(act)[2].findViewById(R.id.itemIcon), MotionEvent.ACTION_DOWN, 5f, 5f)
        // Moving up by 56 px is enough here to carry the row above the previous observation. A
        // UiRefreshTask run halfway must not break the drag.
        gesture(act, 2, 0, -56) { UiRefreshTask(act).run(); idle() }
        assertEquals(listOf("[Piha]", "[    Vuoto]", "[Kastunut]", "[    Halkeama]", "[Sisällä]"), rowTexts(act))
        assertEquals(listOf("Piha", "Vuoto", "Kastunut", "Halkeama", "Sisällä"), stored().map { it.text })
        // The saved sortOrder values, read in stored order, are already ascending with no repeats,
        // so the database order matches the screen order.
        assertEquals(stored().map { it.sortOrder }.sorted().distinct(), stored().map { it.sortOrder })
        // A sync's edit of a row shows in the reordering.
        val inside = pm.findItem(stored().last().objectId)!!.apply { text = "Sisätilat"; update() }
        // The broadcast carries the edited item's id, and the drag screen is expected to show the
        // new text in place.
        act.sendBroadcast(Intent(SyncParser.synchReadyAction).putExtra(SyncParser.itemIdExtra, inside.id))
        idle()
        assertEquals("[Sisätilat]", rowTexts(act)[4])

        act.onBackPressed()
        // Each text is cut at its first "20", so the part from there onward is not compared.
        assertEquals(listOf("[Piha]", "[  Vuoto]", "[Kastunut][", "[  Halkeama]", "[Sisätilat]"), rowTexts(act).map { it.substringBefore("20") })
    }

    @Test
    fun listMovesToAnotherProject() {
        val act = items()
        val target = project("Lukio", "Espoo", "role_admin")
        act.onBackPressed()
        // A tap on the list row's icon opens the ProsBottomDialog sheet that holds actionMove.
        rows(act)[0].findViewById<View>(R.id.itemIcon).performClick()
        idle()
        act.supportFragmentManager.findFragmentByTag("ProsBottomDialog")!!.view!!.findViewById<View>(R.id.actionMove).performClick()
        idle()
        assertEquals("Valitse kohdeprojekti", act.supportActionBar!!.title)
        assertEquals("Kierros 1", act.supportActionBar!!.subtitle)
        openFirstMain(act)
        assertEquals(listOf("[ESPOO][-]", "[Koulu]", "[Lukio]", "[+ Lisää projekti]"), rowTexts(act))
        // Row 2 is the target project inside the expanded group, and choosing it asks for
        // confirmation first.
        rows(act)[2].performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Siirrä toiseen projektiin", shadowOf(confirm).title)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Lukio", act.supportActionBar!!.title)
        assertEquals(listOf("[   Kierros 1]", "[+ Lisää raportti]"), rowTexts(act))
        // The list and every item in it must now carry the target project's id.
        assertEquals(listOf(target.id), (listOf(pm.dbHelper.getObject(list.id)!!) + stored()).map { it.projectId }.distinct())
    }

    @Test
    fun swipeDeletesOwnItemsOnlyAndUndoRestores() {
        // A repairer may reorder the list he made, but not remove what others made in it.
        val act = items("role_repair")
        // This item now belongs to another user, so a repairer may not remove it.
        ProsItem(pm.dbHelper, stored().first { it.text == "Kastunut" }).apply { putAttr("created_by", "Liisa"); update() }
        // The options menu is rebuilt so that the menu_drag_drop shown reflects the repairer role.
        act.invalidateOptionsMenu()
        shadowOf(act).clickMenuItem(R.id.menu_drag_drop)
        // Swiping row 3, the other user's item, 900 px to the right is refused with no_permission,
        // and the row stays.
        gesture(act, 3, 900, 0)
        val refused = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(act.getString(R.string.no_permission), shadowOf(refused).message)
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("[Piha]", "[    Halkeama]", "[    Vuoto]", "[Kastunut]", "[Sisällä]"), rowTexts(act))

        // Swiping the repairer's own observation removes it, while the item after it stays in
        // place.
        gesture(act, 2, 900, 0)
        assertEquals(listOf("[Piha]", "[    Halkeama]", "[Kastunut]", "[Sisällä]"), rowTexts(act))
        assertEquals(listOf("Piha", "Halkeama", "Kastunut", "Sisällä"), stored().map { it.text })
        shadowOf(act).clickMenuItem(R.id.menu_undo_delete)
        assertTrue(rowTexts(act).contains("[    Vuoto]"))
        // Undo puts the row back on screen and in the database, which holds five items again.
        assertEquals(5, stored().size)
    }
}
