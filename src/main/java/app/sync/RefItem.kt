package app.sync

import com.telrilio.pros.utils.SqliteDBHelper

class RefItem(sqlite: SqliteDBHelper, obj: SqliteDBHelper.DBobj) : ProsObj(sqlite, obj) {
    /**
     * Starts at -1 until a reference id is assigned.
     */
    var refId: Long = -1
}

/**
 * A list row that is not stored: an action such as "+ Lisää projekti", drawn as a new-report row
 * and told apart by its id.
 */
fun createRefItem(manager: ProsManager, text: String): RefItem {
    val obj = SqliteDBHelper.DBobj(0, 0, "new_report", "ACT", text, 0, 0, 0, "n")
    obj.objectId = -10000001L
    return RefItem(manager.dbHelper, obj)
}
