package app.sync

import android.content.Context
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.SqliteDBHelper

/**
 * The application's one manager of the local DB and of what works on it: created at start by
 * ProsApplication and reached through ProsApplication.sharedManager.
 */
class ProsManager(val appContext: Context) {
    val dbHelper = SqliteDBHelper(appContext)

    init {
        // Opens (and on first start creates) the database.
        dbHelper.writableDatabase
        AppLogger.info("ProsManager created, DB ${dbHelper.databaseName}")
    }

    fun enterForeground() {
        AppLogger.debug("ProsManager.enterForeground")
    }

    fun enterBackground() {
        AppLogger.debug("ProsManager.enterBackground")
    }
}
