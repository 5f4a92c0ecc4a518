package app.sync

import com.telrilio.pros.utils.AppLogger
import org.jetbrains.anko.AnkoAsyncContext

/*
 * One time sync task - sends the synch request to the server and passes the result to the scheduler.
 */
internal class SyncTask(private val dbSynchScheduler: DbSynchScheduler, private val reportUrl: String) : ((AnkoAsyncContext<DbSynchScheduler>) -> Unit) {

    override fun invoke(receiver: AnkoAsyncContext<DbSynchScheduler>) {

        val t0 = System.currentTimeMillis()
        var result: String

        // ReportSender only catches IOException; anything else it throws is caught here and
        // reported as "???".
        try {
            result = ReportSender(reportUrl)
        } catch (ex: Exception) {
            AppLogger.logException(ex, "Synch-http - Failure client-1 in synch request")
            result = "???"
        }
        val duration = System.currentTimeMillis() - t0
        AppLogger.debug("Synch-http - req time $duration ms")

        // The scheduler gets a result on every path: "OK", "nop", "ERR" or "???".
        dbSynchScheduler.awsHttpResult = result
    }
}
