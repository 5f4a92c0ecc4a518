package app.sync

import com.telrilio.pros.utils.SqliteDBHelper

class RefItem(sqlite: SqliteDBHelper, obj: SqliteDBHelper.DBobj) : ProsObj(sqlite, obj) {
    /**
     * Starts at -1 until a reference id is assigned.
     */
    var refId: Long = -1
}
