/*
 * Walks MainActivity under Robolectric as a user would. It covers the project list with its groups
 * and search filter, a project's lists, the rows of a list with their icons and thumbnails, the
 * bottom sheet of row actions, and the editor opened by the action buttons. It also covers dialogs
 * after a configuration change and what a reader role hides. listOfKoulu opens a list that holds a
 * title, a tagged observation with id 12 and a comment on it. Tests that need a server register a
 * user and bind the service first. The expected values show each row as bracketed text pieces read
 * through rowTexts and texts.
 */
package com.telrilio.pros.Activities

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.sync.ProjectSearch
import app.sync.ProsItem
import com.telrilio.pros.Activities.dialogs2.ItemActionDialog
import com.telrilio.pros.pros.sanelin.ViewIds
import com.telrilio.pros.sanelin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.time.Duration
import java.util.Calendar
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import testutil.Screen.find
import testutil.Screen.idle
import testutil.Screen.project
import testutil.Screen.rowTexts
import testutil.Screen.rows
import testutil.Screen.texts
import testutil.ScreenTest
import testutil.StandIn
import testutil.StandIn.pm
import testutil.StandIn.server
import testutil.StandIn.waitFor

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : ScreenTest() {
    /**
     * The activity opens on the project list because of LIST_KIND eProjects.
     */
    private fun projects() = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("LIST_KIND", "eProjects")).setup().get()

    @Test
    fun newProjectRequestBringsTheProjectFromTheServer() {
        val user = "Uusi"
        // The project belongs to the main project "Espoo" and has a stag1 definition. The new
        // project is expected to take both from it.
        server.addProject("Koulu", mapOf(user to "role_admin", "Liisa" to "role_reader"), mapOf("main_proj_name" to "Espoo",
            "stag1" to "Tila;Y;;Havaittu;;Korjattu"))
        StandIn.registeredUser(user)
        service = StandIn.boundService()
        StandIn.foreground()
        waitFor("the project arrives") { pm.dbHelper.getProjects().size == 1 }
        val act = projects()
        // Tapping the group header expands it, and its marker turns from [+] to [-].
        rows(act)[0].performClick()
        assertEquals(listOf("[ESPOO][-]", "[Koulu]", "[+ Lisää projekti]"), rowTexts(act))
        // Row 2 is the add-project row, which opens the naming dialog.
        rows(act)[2].performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Uusi projekti", shadowOf(dialog).title)
        find(dialog.window!!.decorView, EditText::class.java)!!.setText("Lukio")
        // The new project is not created locally. It only shows up once the server has made it and
        // a sync brings it back.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitFor("the new project arrives") { pm.dbHelper.getProjects().any { it.text == "Lukio" } }
        val created = ProjectSearch(pm.dbHelper, pm.dbHelper.getProjects().first { it.text == "Lukio" })
        assertEquals("role_admin", created.getRole())
        assertEquals("Espoo", created.getMainProjectName())
        // The markings of Koulu, the choice the dialog opens on, came along.
        assertEquals("Tila;Y;;Havaittu;;Korjattu", created.getStr("stag1"))
        val koulu = ProjectSearch(pm.dbHelper, pm.dbHelper.getProjects().first { it.text == "Koulu" })
        // No req_new_proj attribute is left on Koulu after the new project has arrived.
        assertEquals("?#?", koulu.getStr("req_new_proj"))
    }

    /** A project of Matti's, opened, with a list of a title, an observation and its comment and picture. */
    private fun listOfKoulu(role: String = "role_admin", maker: String? = null): MainActivity {
        // rep_ind "1" makes the list row show the "1: " prefix seen in listsAndRowsOfAProject.
        list = mattisRound(role).apply { putAttr("rep_ind", "1"); update() }
        pm.createItem("itm_title", "Piha", list.id)
        // obs_id "12" gives the row its "12: " prefix and tag_ch1 "Y" shows the urgent icon. tag1
        // "0" is the status that the legend and the stat_observed icon show as "Havaittu".
        obs = pm.createItem("itm_obs", "Vuoto katossa", list.id).apply { putAttr("obs_id", "12"); putAttr("tag_ch1", "Y"); putAttr("tag1", "0"); update() }
        pm.createItem("itm", "Kastunut eriste", list.id).apply { putAttr("parent_obs", obs.id); update() }
        // When maker is given, it replaces the creator of both the observation and the list, so
        // the role checks see items that the user did not make.
        if (maker != null) for (o in listOf(obs, list)) o.apply { putAttr("created_by", maker); update() }
        return Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("OBJ_ID", list.id)).setup().get()
    }

    private lateinit var list: app.sync.ItemList
    private lateinit var obs: app.sync.ProsItem

    /**
     * Taps the chosen icon on a row and returns the view of the ProsBottomDialog sheet. List rows
     * use menuIcon, and project rows pass itemIcon.
     */
    private fun menu(act: MainActivity, row: Int, icon: Int = R.id.menuIcon): View {
        rows(act)[row].findViewById<View>(icon).performClick()
        idle()
        return act.supportFragmentManager.findFragmentByTag("ProsBottomDialog")!!.view!!
    }

    @Test
    fun listsAndRowsOfAProject() {
        // The provider that gives Picasso its context, as the system starts it.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        val act = listOfKoulu()
        val pict = pm.createItem("itm_pict", "", list.id).apply { putAttr("parent_obs", obs.id); putAttr("photo_state", "ok"); update() }
        pict.pictureFileName(true)
        // A 40x30 PNG is written at the thumbnail path, after pictureFileName has fixed the name
        // that the path is built from.
        File(pict.localThumpNailPathName()).apply { parentFile!!.mkdirs() }.outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pm.createItem("itm", "Oma huomio", list.id)
        pm.createItem("itm", "Toisen huomio", list.id).apply { putAttr("created_by", "Liisa"); update() }
        pm.newList("Kierros 2").apply { putAttr("rep_ind", "2"); update() }
        act.onBackPressed()
        // Back goes to the project's lists, each prefixed with its rep_ind.
        assertEquals(listOf("[1: Kierros 1]", "[2: Kierros 2]", "[+ Lisää raportti]"), rowTexts(act))

        rows(act)[0].performClick()
        assertEquals("Kierros 1", act.supportActionBar!!.subtitle)
        val r = rows(act)
        // The comment and the picture are linked to the observation by parent_obs, so they are not
        // separate rows. Instead they are counted in the observation row's second text.
        assertEquals(listOf("[Piha]", "[12: Vuoto katossa][1 kuvaa, 1 kommentti]"), r.take(2).map { texts(it) })
        assertTrue(texts(r[2]).matches(Regex("\\[Oma huomio\\]\\[.* Matti\\]")))
        assertTrue(texts(r[3]).endsWith(" Liisa]"))
        // The current user's own item gets the list_itm_background_own background, and another
        // user's item gets the plain one.
        assertEquals(R.drawable.list_itm_background_own, shadowOf(r[2].background).createdFromResId)
        assertEquals(R.drawable.list_itm_background, shadowOf(r[3].background).createdFromResId)
        // The status "Havaittu" and the urgency of the observation.
        assertEquals(R.drawable.stat_observed, shadowOf(r[1].findViewById<ImageView>(R.id.itemIcon).drawable).createdFromResId)
        assertEquals(View.VISIBLE, r[1].findViewById<View>(R.id.icon_urgent).visibility)
        // The thumbnail, through Picasso.
        val inner = r[1].findViewById<RecyclerView>(R.id.innerRecyclerView)
        val thumb = { rows(inner)[0].findViewById<ImageView>(R.id.innerImage).drawable }
        waitFor("the thumbnail") {
            // Each poll advances the main looper by 250 ms so that Picasso's result can be
            // delivered. The wait drawable is the placeholder shown until then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            thumb() is BitmapDrawable && shadowOf(thumb()).createdFromResId != R.drawable.wait
        }
        // This converts the drawable's pixel width to dp. For example, 128 px at 320 dpi gives
        // 128*160/320 = 64.
        assertEquals(64, thumb().intrinsicWidth * 160 / act.resources.displayMetrics.densityDpi)
    }

    @Test
    fun newItemCountsShowOnProjectAndListRows() {
        val round = mattisRound()
        // Two of the three observations are marked new, so the counts below show 2.
        for (t in listOf("Vuoto", "Halkeama")) pm.createItem("itm_obs", t, round.id).apply { putAttr("new", "Y"); update() }
        pm.createItem("itm_obs", "Nähty", round.id)
        pm.currentProject = null
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("LIST_KIND", "eProjects")).setup()
        val act = controller.get()
        rows(act)[0].performClick()
        rows(act)[1].performClick()
        assertEquals(listOf("[   Kierros 1][2]", "[+ Lisää raportti]"), rowTexts(act))

        // Back to the project list, where the opened project's main project stays open.
        controller.newIntent(Intent().putExtra("LIST_KIND", "eProjects"))
        waitFor("the count of new items") { rowTexts(act).contains("[Koulu][2]") }
        // The group of the project that was opened stays expanded, with the new-item count on its
        // project row.
        assertEquals(listOf("[ESPOO][-]", "[Koulu][2]", "[+ Lisää projekti]"), rowTexts(act))
    }

    @Test
    fun actionButtonsAddObservationCommentAndTitle() {
        val act = listOfKoulu()
        fun editor() = act.supportFragmentManager.findFragmentById(R.id.detail_container)!!.view!!
        act.findViewById<Button>(R.id.actionButObs).performClick()
        // The observation button opens the editor with the observation type already selected.
        assertTrue(editor().findViewById<RadioButton>(ViewIds.rbTypeObs).isChecked)
        editor().findViewById<EditText>(R.id.itemTextBlock).setText("Halkeama seinässä")
        // The second radio button of the tag line is saved as tag1 "1", and the checkbox as
        // tag_ch1 "Y".
        find(editor().findViewById(R.id.tag_line_rel_view), RadioGroup::class.java)!!.let { (it.getChildAt(1) as RadioButton).isChecked = true }
        find(editor().findViewById(R.id.tag_line_rel_view), CheckBox::class.java)!!.isChecked = true
        editor().findViewById<View>(R.id.expirationView).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).let { it.updateDate(2030, 0, 31); it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        idle()
        editor().findViewById<View>(R.id.saveObs).performClick()
        val crack = pm.dbHelper.getProjectItems(list.id).map { ProsItem(pm.dbHelper, it) }.single { it.text == "Halkeama seinässä" }
        assertEquals("itm_obs", crack.type)
        assertEquals("1", crack.getStr("tag1"))
        assertEquals("Y", crack.getStr("tag_ch1"))
        assertEquals(2030, Calendar.getInstance().apply { timeInMillis = crack.getLong("expires", 0) }.get(Calendar.YEAR))

        // A comment, saved when the editor is closed and the question answered.
        act.findViewById<Button>(R.id.actionButComment).performClick()
        assertTrue(editor().findViewById<RadioButton>(ViewIds.rbTypeText).isChecked)
        editor().findViewById<EditText>(R.id.itemTextBlock).setText("Maali hilseilee")
        // Closing with unsaved text asks whether to save. The positive answer saves the comment
        // and hides detail_container.
        editor().findViewById<View>(R.id.closeObsDetail).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Tallennetaanko muutokset?", shadowOf(ask).title)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(View.GONE, act.findViewById<View>(R.id.detail_container).visibility)

        act.findViewById<Button>(R.id.actionButTitle).performClick()
        editor().findViewById<EditText>(R.id.itemTextBlock).setText("Sisätilat")
        editor().findViewById<View>(R.id.saveObs).performClick()
        val texts = rowTexts(act)
        assertTrue(texts.contains("[  Halkeama seinässä]"))
        assertTrue(texts.any { it.startsWith("[Maali hilseilee]") })
        assertTrue(texts.contains("[Sisätilat]"))
        assertEquals("itm_title", pm.dbHelper.getProjectItems(list.id).single { it.text == "Sisätilat" }.type)
    }

    @Test
    fun expandedObservationShowsItsTagGrid() {
        val act = listOfKoulu()
        rows(act)[1].performClick()
        val expanded = rows(act)[1]
        val grid = expanded.findViewById<RecyclerView>(R.id.tagRecyclerView)
        // The check tag set, a blank to fill the row of two columns, and the status tag with its state.
        assertEquals(listOf("[Kiireellinen]", "", "[Tila][Havaittu]"), rows(grid).map { texts(it) })
        // Tapping a tag opens the editor on the same observation.
        rows(grid)[0].performClick()
        assertEquals(obs.id, (act.supportFragmentManager.findFragmentById(R.id.detail_container) as FragmentObs).item!!.id)
    }

    @Test
    fun rowMenuActionsAndStatusLegend() {
        val act = listOfKoulu()
        val sheet = menu(act, 1)
        // The sheet header joins the obs_id and the text, followed by the six actions an admin
        // gets on an observation.
        assertEquals("[12 Vuoto katossa][Lisää kirjaus kohteen jälkeen][Muokkaa kirjauksen tietoja][Kopioi kirjaus ja sen tiedot][Muutokset][Vaihda tyyppi][Poista kirjaus ja sen sisältö]", texts(sheet))
        // Add after: a marker row, and the next new item goes there.
        sheet.findViewById<View>(R.id.actionAdd).performClick()
        // A marker row goes in right after the observation, and the next new item takes its place.
        assertEquals("[Uusi tieto tähän]", rowTexts(act)[2])
        act.findViewById<Button>(R.id.actionButTitle).performClick()
        (act.supportFragmentManager.findFragmentById(R.id.detail_container)!!.view!!).let {
            it.findViewById<EditText>(R.id.itemTextBlock).setText("Väliotsikko")
            it.findViewById<View>(R.id.saveObs).performClick()
        }
        // The comment is still counted inside the observation row, and the new title follows that
        // row.
        assertEquals(listOf("[Piha]", "[12: Vuoto katossa][1 kommentti]", "[Väliotsikko]"), rowTexts(act))

        menu(act, 1).findViewById<View>(R.id.actionCopy).performClick()
        assertEquals(2, rowTexts(act).count { it.contains("Vuoto katossa") })

        menu(act, 1).findViewById<View>(R.id.actionInfo).performClick()
        val history = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Muutokset", shadowOf(history).title)
        assertTrue(texts(history.window!!.decorView).contains("Matti"))

        menu(act, 1).findViewById<View>(R.id.actionChangeType).performClick()
        idle()
        // The item at position 2 of the type dialog turns the observation into itm_title.
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, 2, 2)
        assertEquals("itm_title", pm.findItem(obs.id)!!.type)

        // Liisa's observation, edited and saved by Matti, stays Liisa's.
        pm.findItem(obs.id)!!.apply { putAttr("created_by", "Liisa"); update() }
        menu(act, 1).findViewById<View>(R.id.actionEdit).performClick()
        assertEquals(obs.id, (act.supportFragmentManager.findFragmentById(R.id.detail_container) as FragmentObs).item!!.id)
        act.supportFragmentManager.findFragmentById(R.id.detail_container)!!.view!!.findViewById<View>(R.id.saveObs).performClick()
        // Saving through the editor keeps the stored creator rather than setting it to the user
        // who edits.
        assertEquals("Liisa", pm.findItem(obs.id)!!.getStr("created_by"))

        act.findViewById<View>(R.id.status_bar).performClick()
        idle()
        val legend = act.supportFragmentManager.findFragmentByTag("ProsStatus")!!.view!!
        assertEquals("Havaittu", legend.findViewById<TextView>(R.id.status_label_1).text)
        // The legend shows 1 for the first status and 0 for the second, counted from the one
        // observation in the list.
        assertEquals("1", legend.findViewById<TextView>(R.id.status_txt_1).text)
        assertEquals("0", legend.findViewById<TextView>(R.id.status_txt_2).text)
    }

    @Test
    fun shownDialogsAfterTurningTheScreen() {
        listOfKoulu()
        val screen = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("OBJ_ID", list.id)).setup()
        screen.get().findViewById<View>(R.id.status_bar).performClick()
        menu(screen.get(), 1)
        // Turned to landscape after the process was killed: the row menu has lost its row.
        ItemActionDialog.selectedObj = null
        RuntimeEnvironment.setQualifiers("+land")
        screen.recreate()
        idle()
        val fm = screen.get().supportFragmentManager
        assertNull(fm.findFragmentByTag("ProsBottomDialog"))
        val width = (fm.findFragmentByTag("ProsStatus") as DialogFragment).dialog!!.window!!.attributes.width
        // The status dialog's width is recomputed as 60% of the new screen width. For example, a
        // width of 1000 px gives 600.
        assertEquals((screen.get().resources.displayMetrics.widthPixels * 0.6f).toInt(), width)
    }

    @Test
    fun readerSeesNoEditingActions() {
        val act = listOfKoulu("role_reader", "Liisa")
        assertEquals(View.GONE, act.findViewById<View>(R.id.mainBottomActionButtons).visibility)
        // A reader on another user's observation gets only the history action under the header.
        assertEquals("[12 Vuoto katossa][Muutokset]", texts(menu(act, 1)))
        // A RoboMenu is run through both menu callbacks so that the visibility set for a reader
        // can be read.
        val options = org.robolectric.fakes.RoboMenu(act).also { act.onCreateOptionsMenu(it); act.onPrepareOptionsMenu(it) }
        assertEquals(false, options.findItem(R.id.menu_drag_drop).isVisible)
    }

    @Test
    fun projectActivityRenamesTheProject() {
        StandIn.registeredUser("Matti")
        service = StandIn.boundService()
        val school = project("Koulu", "Espoo", "role_admin")
        val act = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("LIST_KIND", "eProjects")).setup().get()
        rows(act)[0].performClick()
        // The group is expanded and the project opened, and back then returns to the list view
        // where row 1 carries the project's itemIcon menu.
        rows(act)[1].performClick()
        act.onBackPressed()
        menu(act, 1, R.id.itemIcon).findViewById<View>(R.id.actionEdit).performClick()
        val started = shadowOf(act).nextStartedActivity
        assertEquals(ProjectActivity::class.java.name, started.component!!.className)
        val edit = Robolectric.buildActivity(ProjectActivity::class.java, started).setup().get()
        edit.findViewById<EditText>(ViewIds.tvProjName).setText("Koulu 2")
        // Saving writes the new name to the database and finishes the activity.
        edit.onSaveClicked(edit.findViewById(ViewIds.tvProjName))
        assertTrue(edit.isFinishing)
        assertEquals("Koulu 2", pm.dbHelper.getObject(school.id)!!.text)
        // Handing the editor's result back to the main screen is what updates pm.currentProject
        // with the new name.
        shadowOf(act).receiveResult(started, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals("Koulu 2", pm.currentProject!!.text)
    }

    @Test
    fun projectListGroupsExpandsFiltersAndOpens() {
        StandIn.registeredUser("Matti")
        service = StandIn.boundService()
        val school = project("Koulu", "Espoo", "role_admin")
        project("Päiväkoti", "Espoo", "role_reader")
        project("Kirjasto", "Vantaa", "role_inspect")
        val act = projects()
        // Projects are grouped under their main project's name in capitals, and every group starts
        // collapsed.
        assertEquals(listOf("[ESPOO][+]", "[VANTAA][+]"), rowTexts(act))
        rows(act)[0].performClick()
        assertEquals(listOf("[ESPOO][-]", "[Koulu]", "[Päiväkoti]", "[+ Lisää projekti]", "[VANTAA][+]"), rowTexts(act))

        // The filter expands only the groups that have a match and hides the add row.
        act.findViewById<EditText>(R.id.searchFilter).setText("kirj")
        assertEquals(listOf("[VANTAA][-]", "[Kirjasto]"), rowTexts(act))
        // The main project's name finds its projects too.
        act.findViewById<EditText>(R.id.searchFilter).setText("vant")
        assertEquals(listOf("[VANTAA][-]", "[Kirjasto]"), rowTexts(act))
        // An empty filter brings back the collapsed view of every group.
        act.findViewById<EditText>(R.id.searchFilter).setText("")
        assertEquals(listOf("[ESPOO][+]", "[VANTAA][+]"), rowTexts(act))
        act.findViewById<EditText>(R.id.searchFilter).setText("koulu")
        assertEquals(listOf("[ESPOO][-]", "[Koulu]"), rowTexts(act))

        rows(act)[1].performClick()
        assertEquals(school.id, pm.currentProject!!.id)
        assertEquals("Raportit", act.supportActionBar!!.subtitle)
        // The project has no lists yet, so only the add-report row is shown.
        assertEquals(listOf("[+ Lisää raportti]"), rowTexts(act))
    }
}
