package app.sync

import com.telrilio.pros.utils.AppLogger
import kotlin.jvm.internal.Ref

internal class FlagUpdater(private val owner: Ref.BooleanRef) : (Boolean, String) -> Unit {
    // Sets the shared flag and logs the reason when a change was reported.
    fun markChanged(changed: Boolean, reason: String) {
        if (changed) {
            owner.element = true
            AppLogger.info("Dl-obj+X inServer == Y and $reason changed -> update")
        }
    }

    override fun invoke(changed: Boolean, reason: String) {
        markChanged(changed, reason)
    }
}
