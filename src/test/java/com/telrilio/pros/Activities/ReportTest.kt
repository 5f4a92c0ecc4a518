/*
 * Robolectric tests of the report actions: editing report settings, emailing a report to chosen
 * recipients, opening the server-made web report, asking for observation numbering and an emailed
 * web link, and sending feedback with logs from the user settings. reports() puts a project in the
 * server, saves email recipients in the default preferences, binds the service, creates a report
 * list with a title and two observations and waits until the server has them. It then opens the
 * list and backs out, leaving the report list on screen. reportMenu opens a report's share dialog,
 * and requestFor waits for the request the server received for a report.
 */
package com.telrilio.pros.Activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import app.sync.ItemList
import app.sync.ProjectSearch
import com.telrilio.pros.pros.sanelin.ViewIds
import com.telrilio.pros.sanelin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import testutil.Screen.all
import testutil.Screen.idle
import testutil.Screen.rows
import testutil.Screen.texts
import testutil.ScreenTest
import testutil.StandIn
import testutil.StandIn.pm
import testutil.StandIn.server
import testutil.StandIn.waitFor
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ReportTest : ScreenTest() {
    /**
     * Set by reports() or in the test itself; requestFor and the assertions compare server
     * requests against its external id.
     */
    private lateinit var list: ItemList

    /** Matti's report "Kierros 1" of Koulu, with a title and two observations, in the server too. */
    private fun reports(user: String): MainActivity {
        // The given user is the project's role_admin, so the report actions are open to them.
        server.addProject("Koulu", mapOf(user to "role_admin"), mapOf("main_proj_name" to "Espoo"))
        StandIn.registeredUser(user)
        // Saved recipients: the first is checked and the second is not; the email dialog starts
        // from these values.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("email1", "tilaaja@mail.example")
            .putBoolean("email1b", true).putString("email2", "valvoja@mail.example").putBoolean("email2b", false).commit()
        service = StandIn.boundService()
        StandIn.foreground()
        // The project must have synced down before it can be made the current project.
        waitFor("the project arrives") { pm.dbHelper.getProjects().size == 1 }
        pm.currentProject = ProjectSearch(pm.dbHelper, pm.dbHelper.getProjects()[0])
        list = pm.newList("Kierros 1").apply { update() }
        // Created in this order; the web report test relies on the title coming before the first
        // observation.
        for ((type, text) in listOf("itm_title" to "Piha", "itm_obs" to "Vuoto katossa", "itm_obs" to "Halkeama"))
            pm.createItem(type, text, list.id)
        // The last created observation reaching the server shows the report is there for the
        // server-side requests.
        waitFor("the report in the server") { server.objectsOf(pm.currentProject!!.objExtId()).count { it["text"] == "Halkeama" } == 1 }
        val act = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("OBJ_ID", list.id)).setup().get()
        // Backing out of the opened list leaves the report list, where this report is the first
        // row.
        act.onBackPressed()
        return act
    }

    /** The report menu of the first report, through its row's Share. */
    private fun reportMenu(act: MainActivity): AlertDialog {
        // The row's icon opens the bottom dialog whose Share action shows the report menu.
        rows(act)[0].findViewById<View>(R.id.itemIcon).performClick()
        idle()
        act.supportFragmentManager.findFragmentByTag("ProsBottomDialog")!!.view!!.findViewById<View>(R.id.actionShare).performClick()
        idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** The report server's request for the report. */
    private fun requestFor(report: ItemList) = server.reportRequests.let { all ->
        waitFor("the report request") { all.toList().any { it.string("report_id") == report.objExtId() } }
        // single fails if the server got more than one request for this report.
        all.toList().single { it.string("report_id") == report.objExtId() }
    }

    /**
     * Finds the dialog's button by its label; single fails on none or several.
     */
    private fun button(dialog: AlertDialog, text: String) = all(dialog.window!!.decorView, Button::class.java).single { it.text == text }

    @Test
    fun reportSettingsAreEditedAndSaved() {
        list = mattisRound()
        val act = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("OBJ_ID", list.id)).setup().get()
        act.onBackPressed()
        rows(act)[0].findViewById<View>(R.id.itemIcon).performClick()
        idle()
        act.supportFragmentManager.findFragmentByTag("ProsBottomDialog")!!.view!!.findViewById<View>(R.id.actionEdit).performClick()
        val started = shadowOf(act).nextStartedActivityForResult.intent
        val edit = Robolectric.buildActivity(ReportActivity::class.java, started).setup().get()
        // The order of the three layouts fixes the box indexes used below.
        val boxes = listOf(ViewIds.linearLayoutReportOptions, ViewIds.linearLayoutTagsR, ViewIds.linearLayoutRbTagsR)
            .flatMap { all(edit.findViewById<LinearLayout>(it), CheckBox::class.java) }
        assertEquals(listOf("Valintojen yhteenveto raportin lopussa", "Näytä projektin tilanne raportissa", "Kiireellinen", "Tila"),
            boxes.map { it.text.toString() })
        // The name is needed.
        edit.findViewById<EditText>(ViewIds.tvReportName).setText("")
        // Saving with an empty name shows a toast and keeps the screen open.
        edit.onSaveClicked(View(edit))
        assertEquals("Anna nimi", ShadowToast.getTextOfLatestToast())
        assertFalse(edit.isFinishing)

        edit.findViewById<EditText>(ViewIds.tvReportName).setText("Kierros 2")
        // Unchecking index 1 gives rep_in_project_report "n"; checking index 2 stores "x;Y" in
        // stag_ch1 and stag1; index 0 stays, giving rep_obs_summary "Y".
        boxes[1].isChecked = false
        boxes[2].isChecked = true
        edit.onSaveClicked(View(edit))
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        val saved = pm.findItem(list.id)!!
        assertEquals("Kierros 2", saved.text)
        assertEquals("n", saved.getStr("rep_in_project_report"))
        assertEquals("Y", saved.getStr("rep_obs_summary"))
        assertEquals("x;Y", saved.getStr("stag_ch1"))
        assertEquals("x;Y", saved.getStr("stag1"))
    }

    @Test
    fun reportIsSentToTheRecipientsChosen() {
        val act = reports("Lähettäjä")
        button(reportMenu(act), "Lähetä raportti sähköpostiin").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Raportin vastaanottaja(t)", shadowOf(dialog).title)
        val root = dialog.window!!.decorView
        // The sender is always among the recipients; the others as saved.
        assertTrue(texts(root).contains("[Lähettäjä@mail.example]"))
        val boxes = all(root, CheckBox::class.java)
        // Three boxes: the first checked box and the two saved recipients, the first checked and
        // the second not.
        assertEquals(listOf(true, true, false), boxes.map { it.isChecked })
        val fields = all(root, EditText::class.java)
        assertEquals(listOf("tilaaja@mail.example", "valvoja@mail.example", ""), fields.map { it.text.toString() })
        // Unchecking the first recipient and checking the second gives a request with no email-1
        // and email-2 set.
        boxes[1].isChecked = false
        boxes[2].isChecked = true
        fields[2].setText("Kierros tehty")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val request = requestFor(list)
        assertEquals("Kierros 1", request.string("text"))
        assertEquals(null, request.string("email-1"))
        assertEquals("valvoja@mail.example", request.string("email-2"))
        assertEquals("Kierros tehty", request.string("email_msg"))
        assertEquals("Y", request.string("save_report"))
        waitFor("the answer") { idle(); ShadowToast.getTextOfLatestToast() == "Raportti lähetetty" }
        // The choices are kept for the next report.
        assertFalse(act.getFlag("email1b"))
        assertTrue(act.getFlag("email2b"))
    }

    @Test
    fun webReportIsMadeByTheServerAndOpened() {
        val act = reports("Selaaja")
        val menu = reportMenu(act)
        assertEquals("web-raportti", shadowOf(menu).title)
        button(menu, "Avaa web-raportti").performClick()
        // The browser starts only after the server has made the report, so each poll idles the
        // screen.
        waitFor("the browser") { idle(); shadowOf(act).peekNextStartedActivity() != null }
        val browser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The started URL is fetched to check the page the server made: its heading and the item
        // order.
        val page = URL(browser.dataString).readText()
        assertTrue(page, page.contains("<h1>Kierros 1</h1>") && page.indexOf("Piha") < page.indexOf("Vuoto katossa"))
        // The notice that the browser starts, once; then only the menu's button.
        val notice = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Avataan web linkkiä", shadowOf(notice).title)
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Takes the browser intent off the queue so it doesn't mix with the next check.
        shadowOf(act).nextStartedActivity
        act.launchReportBrowser(browser.dataString!!)
        // On a later opening only the menu's button is shown, without the notice.
        assertEquals("[Kuvagalleria]", texts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView))

        // A report the server doesn't have yet can't be made.
        pm.enterBackground()
        // The new list is shared straight away, before the server has it.
        act.shareObject(pm.newList("Luonnos").apply { update() })
        button(ShadowAlertDialog.getLatestAlertDialog(), "Avaa web-raportti").performClick()
        waitFor("the failure") { idle(); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == "Web raportin teko epäonnistui" }
    }

    @Test
    fun numberingAndWebLinkAreAskedFromTheServer() {
        val act = reports("Numeroija")
        button(reportMenu(act), "Pyydä kirjausten numerointi").performClick()
        // The toast confirms only that the request was sent; the numbers come later.
        waitFor("the numbering request") { idle(); ShadowToast.getTextOfLatestToast() == "Numerointipyyntö lähetetty" }
        assertEquals("Y", requestFor(list).string("generate_obs_id"))
        // The numbers come with the next sync.
        waitFor("the numbers") { pm.dbHelper.getProjectItems(list.id).filter { it.type == "itm_obs" }.map { pm.findItem(it.objectId)!!.getStr("obs_id") } == listOf("1", "2") }

        button(reportMenu(act), "Lähetä web-linkki sähköpostiin").performClick()
        waitFor("the web link request") { idle(); ShadowToast.getTextOfLatestToast() == "Hetken päästä web-linkki sähköpostissa" }
        // last picks the newest request for the report, the web link one, which carries
        // generate_html "Y".
        assertEquals("Y", server.reportRequests.last { it.string("report_id") == list.objExtId() }.string("generate_html"))
    }

    @Test
    fun feedbackGoesWithTheSyncAndDiagnosticsAfterIt() {
        // A 2000 ms full sync period lets the feedback and logs go out during the test.
        StandIn.registeredUser("Palaute", "AWS_PERIOD_SYNCH_ALL_MS" to 2000L)
        service = StandIn.boundService()
        val settings = Robolectric.buildActivity(UserSettings::class.java).setup().get()
        settings.findViewById<View>(R.id.setupMenuSendLogs).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Viesti tekniselle tuelle", shadowOf(dialog).title)
        all(dialog.window!!.decorView, EditText::class.java).single().setText("Haku ei löydä")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Sending closes the settings screen at once; the message goes with the sync.
        assertTrue(settings.isFinishing)
        waitFor("the message") { server.feedback.contains("Haku ei löydä") }
        // The logs are uploaded under the Log folder with a file list, and the current log
        // includes a Device line.
        waitFor("the logs") { server.s3.keys.any { it.startsWith("example-bucket/Log/") && it.endsWith("-fileList.txt") } }
        waitFor("the current log's lines") { server.s3.entries.any { it.key.startsWith("example-bucket/Log/") && String(it.value).contains("Device: ") } }
        // The saved feedback is cleared once it has been sent.
        assertEquals("", UserSettings.getUserFeedback(org.robolectric.RuntimeEnvironment.getApplication()))
    }
}
