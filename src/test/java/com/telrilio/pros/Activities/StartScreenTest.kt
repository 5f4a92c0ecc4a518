/*
 * Robolectric tests of the start screen (MasterMenu), registration through RegisterActivity, the
 * saved-search shortcuts with their counts, and the settings screen whose values ReportConfigurer
 * writes into a report. Started activities are only recorded by the application's shadow, so each
 * test reads the next intent and builds the following screen itself. Registration is asynchronous
 * against StandIn.server, and UserSettings.getRegistrationStep() is 0 before the code is sent, 1
 * once it has been sent, and 3 after the code is accepted. Tests that need the service assign
 * ScreenTest's service field from StandIn.boundService() before MasterMenu is built.
 */
package com.telrilio.pros.Activities

import android.Manifest
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.sync.ProjectSearch
import app.sync.ProsObj
import app.sync.ReportConfigurer
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.SqliteDBHelper.DBobj
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import testutil.Screen
import testutil.ScreenTest
import testutil.StandIn
import testutil.StandIn.pm
import testutil.StandIn.server
import testutil.StandIn.waitFor

@RunWith(RobolectricTestRunner::class)
class StartScreenTest : ScreenTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * nextStartedActivity removes the intent it returns, so each call gives the following one, and
     * the safe-call chain yields null when none is left.
     */
    private fun startedNext() = shadowOf(app).nextStartedActivity?.component?.className

    /**
     * The returned activity may still be waiting for the server, so callers use waitFor before
     * they check the outcome.
     */
    private fun register(name: String, email: String): RegisterActivity {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.findViewById<EditText>(R.id.etUserName).setText(name)
        register.findViewById<EditText>(R.id.etUserEmail).setText(email)
        register.findViewById<Button>(R.id.email_register_button).performClick()
        return register
    }

    @Test
    fun registrationThenStartScreen() {
        // The value is discarded: the property is read only for its effect before any activity
        // runs.
        StandIn.server
        val first = Robolectric.buildActivity(MasterMenu::class.java).setup()
        // With no registered user, MasterMenu finishes at once and starts RegisterActivity.
        assertTrue(first.get().isFinishing)
        assertEquals(RegisterActivity::class.java.name, startedNext())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val register = register("Liisa Laine", "liisa+pros@mail.example")
        // The code field is shown only after the send request has returned.
        waitFor("the code is sent") { register.findViewById<View>(R.id.register_code).visibility == View.VISIBLE }
        assertEquals(1, UserSettings.getRegistrationStep())
        // codeSentTo gives the code that the server sent to that address, so this check is
        // expected to pass.
        register.findViewById<EditText>(R.id.register_code).setText(server.codeSentTo("liisa+pros@mail.example"))
        register.findViewById<Button>(R.id.email_check_code_button).performClick()
        waitFor("the start screen opens") { register.isFinishing }
        assertEquals(MasterMenu::class.java.name, startedNext())
        // Accepting the code moves the step from 1 to 3 and stores both the name and the address.
        assertEquals(3, UserSettings.getRegistrationStep())
        assertEquals("Liisa Laine", UserSettings.getCurrentUser())
        assertEquals("liisa+pros@mail.example", UserSettings.getEmail())

        service = StandIn.boundService()
        val second = Robolectric.buildActivity(MasterMenu::class.java).setup()
        // Now that the user is registered, the start screen stays open and shows its buttons.
        assertFalse(second.get().isFinishing)
        assertTrue(second.get().findViewById<View>(R.id.masterButProjects).isShown)
        second.get().findViewById<Button>(R.id.masterButProjects).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("eProjects", open.getStringExtra("LIST_KIND"))
        // The start screen binds the service, which syncs: the first project arrives.
        waitFor("the user's first project") { pm.dbHelper.getProjects().any { it.text == "Liisa Laine: projekti" } }
        // The project opened on the main screen is the latest one when the start screen is shown again.
        second.pause()
        val main = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        Screen.openFirstMain(main)
        // Clicking the row opens a project on the main screen, and that project is the one
        // expected as the latest.
        Screen.rows(main)[1].performClick()
        second.resume()
        assertEquals("Liisa Laine: projekti", second.get().findViewById<TextView>(R.id.masterLatestProjectTitle).text)
        second.destroy()
    }

    @Test
    fun wrongCodeAndEmptyNameRefused() {
        StandIn.server
        // A name of only a space is refused on the name field, and the step stays at 0.
        val empty = register(" ", "liisa@mail.example")
        assertEquals(app.getString(R.string.error_invalid_name), empty.findViewById<EditText>(R.id.etUserName).error)
        assertEquals(0, UserSettings.getRegistrationStep())

        val register = register("Matti", "matti@mail.example")
        // registerBusy turning false together with step 1 shows that the send request has
        // finished.
        waitFor("the code is sent") { UserSettings.getRegistrationStep() == 1 && !register.registerBusy }
        // This code was not taken from server.codeSentTo, and the test expects the server to
        // refuse it.
        register.findViewById<EditText>(R.id.register_code).setText("000000")
        register.findViewById<Button>(R.id.email_check_code_button).performClick()
        // The refusal arrives as an alert dialog. The step stays at 1 and the activity stays open,
        // so the user can type the code again.
        waitFor("the refusal") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.register_failed_reject), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(1, UserSettings.getRegistrationStep())
        assertFalse(register.isFinishing)
    }

    @Test
    fun savedSearchShortcutShowsItsCount() {
        StandIn.registeredUser("Haku")
        val project = pm.dbHelper.insertObj(DBobj(0, 0, "prj", "ACT", "Kohde", 0, 0, 0, "Y"), true)
        pm.currentProject = ProjectSearch(pm.dbHelper, project)
        // update() stores the new list before items are created in it.
        val list = pm.newList("Raportti").apply { update() }
        // Two of the four items contain "Vuoto", and the saved search text is "vuoto" in lower
        // case, so the expected count is 2: one for each matching item, with no row for the title.
        pm.createItem("itm_obs", "Vuoto katossa", list.id)
        pm.createItem("itm_title", "Piha", list.id)
        pm.createItem("itm_obs", "Vuoto pihalla", list.id)
        pm.createItem("itm_obs", "Halkeama", list.id)
        val search = pm.dbHelper.insertObj(DBobj(project.objectId, 0, "lst_search", "ACT", "Vuodot", 0, 0, 0, "n"))
        pm.dbHelper.insertAttribute(com.telrilio.pros.utils.SqliteDBHelper.DBattribute(search.objectId, "search_txt", "vuoto"))

        service = StandIn.boundService()
        val menu = Robolectric.buildActivity(MasterMenu::class.java).setup().get()
        // Each shortcut row holds the search name as child 0 and its count as child 1.
        val row = menu.findViewById<LinearLayout>(R.id.searchButList).getChildAt(0) as LinearLayout
        assertEquals("Vuodot", (row.getChildAt(0) as TextView).text)
        // The count is filled in asynchronously, and the test waits until loading has ended and
        // the count view is visible.
        waitFor("the count") { !MasterMenu.isLoading() && row.getChildAt(1).visibility == View.VISIBLE }
        assertEquals("2", (row.getChildAt(1) as TextView).text)
        row.performClick()
        // A click starts the search by name through SEARCH_NAME, the same extra that SearchTest's
        // shortcut uses.
        assertEquals("Vuodot", shadowOf(app).nextStartedActivity.getStringExtra("SEARCH_NAME"))
    }

    @Test
    fun settingChangedOnSettingsScreenIsWhatReportsRead() {
        StandIn.registeredUser("Asetus")
        val settings = Robolectric.buildActivity(UserSettings::class.java).setup().get()
        (settings.findPreference("email2b") as CheckBoxPreference).isChecked = true
        val email2 = settings.findPreference("email2") as EditTextPreference
        email2.text = "tilaaja@mail.example"
        // Setting the text does not call the change listener, so the test calls it to get the
        // summary updated.
        email2.onPreferenceChangeListener.onPreferenceChange(email2, email2.text)
        assertEquals("tilaaja@mail.example", email2.summary)
        (settings.findPreference("email_msg") as EditTextPreference).text = "Terveisin"

        val report = ProsObj(pm.dbHelper, DBobj(0, 0, "lst", "ACT", "r", 0, 0, 0, "n"))
        // jsonStart() is called before applyReportSettings, which then adds the settings to the
        // report's JSON.
        report.jsonStart()
        ReportConfigurer(pm, app, true, false, true).applyReportSettings(report)
        val json = report.jsonString
        assertTrue(json, json.contains("\"email-2\": \"tilaaja@mail.example\""))
        // Only the second address was set, and no email-1 key is expected.
        assertFalse(json, json.contains("email-1"))
        assertTrue(json, json.contains("\"email_msg\": \"Terveisin\""))
        assertTrue(json, json.contains("\"save_report\": \"Y\""))
        assertTrue(json, json.contains("\"generate_html\": \"n\""))
    }
}
