/*
 * Robolectric tests that drive MainActivity and SearchActivity through saved searches and text
 * searches over one project's list. The searches() helper creates the test data only when no
 * project is current, then builds MainActivity from an intent carrying the given extras. results()
 * waits until MainActivity.listKind has switched to eSearchObs and only then reads the rows. Row
 * texts come from rowTexts, where the leading spaces inside the brackets show indentation, so the
 * expected lists check both the order of rows and their nesting.
 */
package com.telrilio.pros.Activities

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SearchView
import app.sync.ItemList
import com.telrilio.pros.Activities.UI_list_handling.ListKind
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.SqliteDBHelper.DBattribute
import com.telrilio.pros.utils.SqliteDBHelper.DBobj
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import testutil.Screen.all
import testutil.Screen.find
import testutil.Screen.idle
import testutil.Screen.rowTexts
import testutil.Screen.rows
import testutil.ScreenTest
import testutil.StandIn.pm
import testutil.StandIn.waitFor

@RunWith(RobolectricTestRunner::class)
class SearchTest : ScreenTest() {
    /**
     * Set only by data(), so it is initialised only when searches() found no current project.
     */
    private lateinit var list: ItemList

    /** Koulu's list of titles with their observations, and the saved search "Vuodot". */
    private fun searches(vararg extras: Pair<String, Any>): MainActivity {
        // A second searches() call in the same test reuses the existing project, so the items and
        // the saved search are not created twice.
        if (pm.currentProject == null) data()
        val intent = Intent()
        // Extra values must be String or Boolean: any other type fails the cast with a
        // ClassCastException.
        extras.forEach { (k, v) -> if (v is String) intent.putExtra(k, v) else intent.putExtra(k, v as Boolean) }
        // setup() runs create, start and resume, so the activity has handled the intent before it
        // is returned.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun data() {
        list = mattisRound()
        // Order matters, because each itm_obs follows its title and so belongs to that title's
        // group: "vuoto" matches one observation under Piha and one under Sisällä, and none under
        // Katto.
        for ((type, text) in listOf("itm_title" to "Piha", "itm_obs" to "Vuoto katossa", "itm_obs" to "Halkeama",
                "itm_title" to "Sisällä", "itm_obs" to "Vuoto lattialla", "itm_title" to "Katto", "itm_obs" to "Sammal"))
            pm.createItem(type, text, list.id)
        // The project id ties the search to the current project. The name "Vuodot" is the row text
        // in the search list and the value that SEARCH_NAME looks up.
        val search = pm.dbHelper.insertObj(DBobj(pm.currentProject!!.id, 0, "lst_search", "ACT", "Vuodot", 0, 0, 0, "n"))
        pm.dbHelper.insertAttribute(DBattribute(search.objectId, "search_txt", "vuoto"))
    }

    private fun results(act: MainActivity): List<String> {
        // Rows are read only after the switch, so they are the matches and not the list of
        // searches that was shown before.
        waitFor("the results") { MainActivity.listKind == ListKind.eSearchObs }
        return rowTexts(act)
    }

    @Test
    fun savedSearchShowsTheGroupsThatMatch() {
        // LIST_KIND "eSearch" lists the saved searches, followed by a last row that adds a new
        // one.
        val act = searches("LIST_KIND" to "eSearch")
        assertEquals("Valitse haku", act.supportActionBar!!.subtitle)
        assertEquals(listOf("[Vuodot]", "[+ Lisää uusi haku]"), rowTexts(act))
        rows(act)[0].performClick()
        // Each title's group that has a match, whole; the group of Katto has none.
        assertEquals(listOf("[   Kierros 1]", "[Piha]", "[    Vuoto katossa]", "[    Halkeama]", "[Sisällä]", "[    Vuoto lattialla]"), results(act))
        assertEquals("Vuodot", act.supportActionBar!!.subtitle)

        // The start screen's shortcut opens the same search by its name.
        val shortcut = searches("SEARCH_NAME" to "Vuodot")
        assertTrue(results(shortcut).contains("[    Vuoto lattialla]"))
    }

    @Test
    fun newAndEditedSearchInTheSearchScreen() {
        val act = searches("LIST_KIND" to "eSearch")
        // Row 1 is "[+ Lisää uusi haku]". An OBJ_ID of -1 asks for a new search that has no stored
        // object yet.
        rows(act)[1].performClick()
        val started = shadowOf(act).nextStartedActivity
        assertEquals(-1L, started.getLongExtra("OBJ_ID", 0))
        // Robolectric only records the started intent, so the screen is built by hand from it.
        val screen = Robolectric.buildActivity(SearchActivity::class.java, started).setup().get()
        assertEquals("Haku-1", screen.findViewById<EditText>(R.id.tvListName).text.toString())
        // Overdue only, and the urgency tag in use and required.
        find(screen.findViewById(R.id.linearLayoutSeacrhOptions), CheckBox::class.java)!!.isChecked = true
        all(screen.findViewById(R.id.linearLayoutTagsS), CheckBox::class.java).forEach { it.isChecked = true }
        screen.findViewById<View>(R.id.searchSave).performClick()
        assertTrue(screen.isFinishing)
        // The new search is found by its default name among the project's lists.
        val saved = ItemList(pm.dbHelper, pm.dbHelper.getProjLists(list.obj.projectId).first { it.text == "Haku-1" })
        assertEquals("lst_search", saved.type)
        assertEquals("Y", saved.getStr("expire_flt"))
        assertEquals("x;Y;Y", saved.getStr("stag_ch1"))

        // Editing the saved search, from its row's menu.
        shadowOf(act).receiveResult(started, android.app.Activity.RESULT_OK, Intent())
        // The row's icon opens a bottom sheet tagged "ProsBottomDialog". idle() runs the fragment
        // transaction so that the tag lookup finds the sheet.
        rows(act)[0].findViewById<View>(R.id.itemIcon).performClick()
        idle()
        act.supportFragmentManager.findFragmentByTag("ProsBottomDialog")!!.view!!.findViewById<View>(R.id.actionEdit).performClick()
        val edit = shadowOf(act).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, edit.component!!.className)
        val again = Robolectric.buildActivity(SearchActivity::class.java, edit).setup().get()
        assertEquals("Vuodot", again.findViewById<EditText>(R.id.tvListName).text.toString())
    }

    @Test
    fun textSearchesFromTheTopFieldAndTheDialog() {
        val act = searches()
        // The list itself is shown, so the rows are indented by two spaces here rather than the
        // four used in search results.
        act.openItem(list, false)
        // Submitting "halk" leaves only the one observation whose text contains it.
        act.findViewById<SearchView>(R.id.topSearchView).setQuery("halk", true)
        assertEquals(listOf("[  Halkeama]"), rowTexts(act))
        act.findViewById<SearchView>(R.id.topSearchView).setQuery("", true)
        // An empty query brings back all seven items created by data().
        assertEquals(7, rowTexts(act).size)

        // The start screen's text search: the words asked in a dialog, then what has them.
        val text = searches("TEXT_SEARCH" to true)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Hae tekstiä projektista", shadowOf(dialog).title)
        find(dialog.window!!.decorView, EditText::class.java)!!.setText("lattia")
        // idle() lets the dialog's action run before the results are awaited.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("[   Kierros 1]", "[Sisällä]", "[    Vuoto lattialla]"), results(text))
    }
}
