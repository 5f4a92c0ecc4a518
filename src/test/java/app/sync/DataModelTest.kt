/*
 * Tests the data layer through the app's shared ProsManager under Robolectric. Projects, lists and
 * items are created through the manager or its dbHelper, saved with update, then read back. The
 * checks cover ordering, attributes, external ids, JSON output, search lists, role permissions and
 * media deletion. setUp writes a user id to the default preferences and makes sure a device id
 * exists before taking the manager, and the creator checks below expect that user id. The project
 * and listWithItems helpers build the fixtures that most tests start from.
 */
package app.sync

import android.preference.PreferenceManager
import com.telrilio.pros.Activities.UserSettings
import com.telrilio.pros.pros.sanelin.ProsApplication
import com.telrilio.pros.utils.FileUtils
import com.telrilio.pros.utils.SqliteDBHelper.DBfile
import com.telrilio.pros.utils.SqliteDBHelper.DBobj
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.AppLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var pm: ProsManager

    @Before
    fun setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_id", "Maija").commit()
        // objExtId in attributesAndExtIds includes UserSettings.getDeviceKey(), so the device id
        // has to exist before any item is made.
        UserSettings.getOrCreateDeviceUuid(app)
        pm = ProsApplication.sharedManager
    }

    @After
    fun closeLog() = AppLog.close()

    /** A project as the server sends it: stored directly, with the user's role. */
    private fun project(name: String, role: String, vararg attrs: Pair<String, String>): ProjectSearch {
        val obj = pm.dbHelper.insertObj(DBobj(0, 0, "prj", "ACT", name, 0, 0, 0, "Y"), true)
        val p = ProjectSearch(pm.dbHelper, obj)
        p.putAttr("user_role", role)
        attrs.forEach { p.putAttr(it.first, it.second) }
        // The role and extra attributes are held on the wrapper until this update(true) writes
        // them.
        p.update(true)
        return p
    }

    private fun listWithItems(): ItemList {
        // The project is made current before newList, and the tests expect the new list to land in
        // that project.
        pm.currentProject = project("Kohde", "role_admin")
        val list = pm.newList("Raportti")
        list.update()
        return list
    }

    @Test
    fun projectListsAndItemsReadBack() {
        val list = listWithItems()
        val obs = pm.createItem("itm_obs", "Vuoto katossa", list.id)
        val comment = pm.createItem("itm", "Korjataan", list.id)
        comment.putAttr("parent_obs", obs.id)
        comment.update()

        val lists = pm.getAllLists()
        assertEquals(listOf("Raportti"), lists.map { it.text })
        assertEquals(1, pm.getCount())
        val items = lists[0].getItems()
        assertEquals(listOf(obs.id, comment.id), items.map { it.id })
        // Two createItem calls in a row are expected to leave sort_order values at least 100
        // apart.
        assertTrue(items[1].getLong("sort_order", 0) - items[0].getLong("sort_order", 0) >= 100)
        assertEquals("Vuoto katossa", pm.findItem(obs.id)!!.text)
        assertEquals("Maija", pm.findItem(obs.id)!!.getCreatedBy())
        assertEquals(list.id, pm.getListById(list.id, app, false)!!.id)
        // An item's id is not the id of a list, so getListById returns null for it.
        assertNull(pm.getListById(obs.id, app, false))
    }

    @Test
    fun attributesAndExtIds() {
        val list = listWithItems()
        val obs = pm.createItem("itm_obs", "Halkeama", list.id)
        obs.putAttr("tag1", "0")
        obs.putAttr("note", "a\"b")
        obs.update()
        // updateItemState writes the new state into tag1 and adds to obs_hist, which then starts
        // with the previous value "0" and a ";".
        pm.updateItemState(obs, "2")

        val read = pm.findItem(obs.id)!!
        assertEquals("2", read.getStr("tag1"))
        assertTrue(read.isStateComplete())
        assertEquals("0;", read.getStr("obs_hist").substring(0, 2))
        pm.updateItemState(read, null)
        // A null state removes tag1, which the assertion then reads back as "?#?".
        assertEquals("?#?", pm.findItem(obs.id)!!.getStr("tag1"))

        val ext = read.objExtId()
        val listExt = pm.dbHelper.getExtId(list.id)!!
        // The external id joins the list's external id, the device key and the local id with
        // underscores. For example, list ext L7, key K and id 42 give L7_K_42.
        assertEquals("${listExt}_${UserSettings.getDeviceKey()}_${obs.id}", ext)
        assertEquals(ext, read.objExtId())
        // A repeated objExtId call returns the same id, and getLocalId maps it back to the local
        // id.
        assertEquals(obs.id, pm.dbHelper.getLocalId(ext))

        read.jsonStart()
        val json = read.toJson()
        assertTrue(json, json.contains("\"obj_id_ext\": \"$ext\""))
        // The quote inside the note comes out escaped with a backslash in the JSON.
        assertTrue(json, json.contains("\"note\": \"a\\\"b\""))
        assertTrue(json, json.endsWith("\n}"))
        // A change not yet saved is what goes out.
        read.putAttr("note", "Korjattu")
        // jsonStart is called again before this toJson, and the output reflects the putAttr even
        // though it was never saved.
        read.jsonStart()
        assertTrue(read.toJson().contains("\"note\": \"Korjattu\""))

        // A new item's mark, once shown, stays cleared when the item is saved.
        read.putAttr("new", "Y")
        read.update()
        read.confirmNewShown()
        // confirmNewShown runs between two updates, and the second update must not bring the "new"
        // mark back.
        read.update()
        assertEquals("?#?", pm.findItem(obs.id)!!.getStr("new"))
    }

    @Test
    fun searchListMatching() {
        // The project defines the check tag in stag_ch1, and a search list refers to it in its own
        // stag_ch1 below.
        val p = project("Kohde", "role_admin", "stag_ch1" to "Kiireellinen;Y")
        pm.currentProject = p
        val list = pm.newList("Raportti")
        list.update()
        val urgent = pm.createItem("itm_obs", "Vuoto", list.id)
        urgent.putAttr("tag_ch1", "Y")
        urgent.update()
        // A title starts a new group of the search result.
        pm.createItem("itm_title", "Piha", list.id)
        val other = pm.createItem("itm_obs", "Halkeama", list.id)

        val byTag = ItemList(pm.dbHelper, pm.dbHelper.insertObj(DBobj(p.id, 0, "lst_search", "ACT", "Kiireelliset", 0, 0, 0, "n")))
        byTag.putAttr("stag_ch1", "Kiireellinen;Y;Y")
        byTag.update()
        // prepareSearch runs with the project after the search attributes are saved and before any
        // matches call.
        byTag.prepareSearch(p)
        assertTrue(byTag.matches(urgent))
        assertFalse(byTag.matches(other))

        val byText = ItemList(pm.dbHelper, pm.dbHelper.insertObj(DBobj(p.id, 0, "lst_search", "ACT", "Halkeamat", 0, 0, 0, "n")))
        // The lowercase text "halkea" is expected to match the item text "Halkeama", so the match
        // ignores case.
        byText.putAttr("search_txt", "halkea")
        byText.update()
        byText.prepareSearch(p)
        assertTrue(byText.matches(other))
        assertFalse(byText.matches(urgent))

        val result = p.getSearchResult(app, pm, byTag.id)
        // The result holds the list row followed by the one matching observation. The title and
        // the observation without the tag are left out, and obsCount counts only the match.
        assertEquals(listOf(list.id, urgent.id), result.resultList.map { it.id })
        assertEquals(1, result.obsCount)
    }

    @Test
    fun rolePermissions() {
        val admin = project("A", "role_admin")
        val reader = project("B", "role_reader")
        assertTrue(admin.hasPermissionTo("delProject"))
        assertFalse(reader.hasPermissionTo("delProject"))
        assertTrue(reader.hasPermissionTo("showProject"))
        assertFalse(reader.hasPermissionTo("createObj"))

        pm.currentProject = reader
        val list = pm.newList("Raportti")
        list.update()
        val own = pm.createItem("itm_obs", "oma", list.id)
        val others = pm.createItem("itm_obs", "toisen", list.id)
        others.putAttr("created_by", "Pekka")
        others.update()
        // Creating items as a reader still succeeds here. manageObj passes on the reader's own
        // item and fails on an item whose created_by is another user.
        assertTrue(pm.checkAccess("manageObj", null, own))
        assertFalse(pm.checkAccess("manageObj", app, others))
        pm.currentProject = admin
        assertTrue(pm.checkAccess("manageObj", null, others))
        // A copy is the copier's; the item copied stays the other user's.
        val copy = others.copyObject()
        copy.update()
        others.update()
        assertEquals("Pekka", pm.findItem(others.id)!!.getCreatedBy())
        assertEquals("Maija", pm.findItem(copy.id)!!.getCreatedBy())
        pm.currentProject = null
        // With no current project, even showProject is refused.
        assertFalse(pm.checkAccess("showProject", null, null))
    }

    @Test
    fun deletingAnItemsMedia() {
        val list = listWithItems()
        val pict = pm.createItem("itm_pict", "", list.id)
        val name = pict.pictureFileName(true)
        val files = listOf(pict.localPicturePathName(false), pict.localThumpNailPathName())
        files.forEach { File(it).writeText("jpeg") }
        for (f in listOf(FileUtils.FolderType.images, FileUtils.FolderType.thumps))
            // One file row for images and one for thumps, both with the same name, so deleteMedia
            // has database rows to clear as well as files.
            pm.dbHelper.insertFile(DBfile(0, pict.id, FileUtils.getFolderDirName(f), name, name, 4, 0, 0, 0, "n", "Y", "C"))

        // deleteMedia removes both files and both file rows, and the update that follows saves the
        // item without its file_name.
        pict.deleteMedia()
        pict.update()

        files.forEach { assertFalse(it, File(it).exists()) }
        assertNull(pm.dbHelper.getFile(FileUtils.getFolderDirName(FileUtils.FolderType.images), name))
        assertNull(pm.dbHelper.getFile(FileUtils.getFolderDirName(FileUtils.FolderType.thumps), name))
        assertEquals("?#?", pm.findItem(pict.id)!!.getStr("file_name"))
    }
}
