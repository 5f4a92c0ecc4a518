/*
 * Counts the active objects of one list with a single COUNT(*) query on the object table, binding
 * the list id as a query argument and keeping only rows in state ACT.
 */
package app.sync

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.telrilio.pros.utils.ObjectContract

object SharedLibrary {
    /**
     * The number of active objects in the list localId.
     */
    fun countObs(localId: Long, db: SQLiteDatabase): Int =
        DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM ${ObjectContract.tableName} WHERE ${ObjectContract.listIdColumn}=? AND ${ObjectContract.stateColumn}='ACT'",
            arrayOf(localId.toString())).toInt()
}
