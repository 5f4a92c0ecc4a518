package app.sync

import com.telrilio.pros.pros.services.FileInQueue
import com.telrilio.pros.utils.AppLogger

/*
 * Takes the pending UL file object from the scheduler, clears it there
 * and records the time when the synch UL was sent.
 */
internal class PendingFileGetter(private val dbSynchScheduler: DbSynchScheduler) : Function0<FileInQueue?> {

    override fun invoke(): FileInQueue? {
        var pendingUL = dbSynchScheduler.mFileTransferUL

        // Clearing the field hands each item out once; later calls return null, and record no send
        // time, until a new item is set.
        return if (pendingUL != null) {
            dbSynchScheduler.mFileTransferUL = null
            dbSynchScheduler.timeWhenSynchUlSentMs = System.currentTimeMillis()

            AppLogger.debug("Synch: generated UL file obj")
            pendingUL

        } else {
            null
        }
    }
}
