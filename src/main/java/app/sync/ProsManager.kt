package app.sync

import android.content.Context
import android.os.Debug
import android.preference.PreferenceManager
import com.telrilio.pros.Activities.UserSettings
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.SqliteDBHelper
import com.telrilio.pros.utils.SqliteDBHelper.DBobj

/**
 * The application's one manager of the local DB and of what works on it: created at start by
 * ProsApplication and reached through ProsApplication.sharedManager.
 */
class ProsManager(val appContext: Context) {
    val dbHelper = SqliteDBHelper(appContext)

    /**
     * The project and the list that the user has opened.
     */
    var currentProject: ProjectSearch? = null
    var currentList: ItemList? = null

    /**
     * Parameters that the server sets (AWS_*, SPT_* timings), kept apart from the user's settings.
     */
    private val params = appContext.getSharedPreferences("ProsParams", Context.MODE_PRIVATE)

    init {
        // Opens (and on first start creates) the database.
        dbHelper.writableDatabase
        UserSettings.restoreRegistration(appContext)
        AppLogger.info("ProsManager created, DB ${dbHelper.databaseName}")
    }

    fun enterForeground() {
        AppLogger.debug("ProsManager.enterForeground")
    }

    fun enterBackground() {
        AppLogger.debug("ProsManager.enterBackground")
    }

    fun getLongSetting(key: String, default: Long): Long = params.getLong(key, default)

    fun getBoolSetting(context: Context, key: String): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false)

    fun getStringSetting(context: Context, key: String): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString(key, "") ?: ""

    fun findItem(localId: Long): ProsItem? = dbHelper.getObject(localId)?.let { ProsItem(dbHelper, it) }

    fun saveItem(item: ProsItem) {
        item.update()
    }

    /**
     * Active items of all projects whose attribute has the value.
     */
    fun getItemsByAttr(attr: String, value: String): List<ProsItem> =
        dbHelper.getProjects().flatMap { dbHelper.getObjectsWithAttributeValue(it.objectId, attr, value) }
            .mapNotNull { findItem(it) }

    fun getListById(listId: Long, context: Context, withDeleted: Boolean): ItemList? {
        val obj = dbHelper.getObject(listId) ?: return null
        if (!obj.type.startsWith("lst") || (!withDeleted && obj.state != "ACT")) return null
        return ItemList(dbHelper, obj)
    }

    /**
     * The lists of the current project.
     */
    fun getAllLists(): List<ItemList> =
        currentProject?.let { p -> dbHelper.getProjLists(p.id).map { ItemList(dbHelper, it) } } ?: listOf()

    fun getCount(): Int = getAllLists().size

    fun findUserList(projectId: Long, context: Context, withDeleted: Boolean): ItemList? =
        dbHelper.getProjLists(projectId, withDeleted).firstOrNull { it.type == "lst_users" }?.let { ItemList(dbHelper, it) }

    /**
     * A list of the current project, saved by its first update().
     */
    fun newList(name: String): ItemList =
        ItemList(dbHelper, DBobj(currentProject!!.id, 0, "lst", "ACT", name, 0, 0, 0, "n"))

    /**
     * A new item, saved, at the end of the list parentId.
     */
    fun createItem(type: String, text: String, parentId: Long): ProsItem {
        val list = dbHelper.getObject(parentId)!!
        val item = ProsItem(dbHelper, DBobj(list.projectId, parentId, type, "ACT", text, 0, 0, 0, "n"))
        item.update()
        return item
    }

    /**
     * Sets the item's state, or with null clears it.
     */
    fun updateItemState(item: ProsItem, state: String?) {
        if (state == null) item.deleteAttribute(ProsConst.obsFieldName) else item.putAttr(ProsConst.obsFieldName, state)
        item.update()
    }

    /**
     * The projects whose name contains the text, all of them for an empty text.
     */
    fun getSearchResult(context: Context, text: String): List<ProjectSearch> =
        dbHelper.getProjects(textFilter = text).map { ProjectSearch(dbHelper, it) }

    fun checkAccess(what: String, context: Context?, obj: ProsObj?): Boolean =
        currentProject?.hasPermissionTo(what, context, obj) ?: false

    companion object {
        /**
         * While a debugger holds the app, the server is polled less often.
         */
        fun isDebugPeriod(): Boolean = Debug.isDebuggerConnected()
    }
}
