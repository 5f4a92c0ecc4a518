/*
 * Turns an item's stored observation history into display text. Records are separated by ";;" and
 * fields by ";", holding a state value, a time in milliseconds and an optional trailing text. The
 * value "?#?" instead falls back to the item's creation time and creator. A parse error is logged
 * and yields a fixed message. When fewer than three tags exist, parsing is skipped and another
 * fixed message is returned.
 */
package com.telrilio.pros.Activities

import app.sync.ProsItem
import app.sync.ProjectSearch
import com.telrilio.pros.utils.AppLogger
import kotlin.jvm.internal.Ref

// Appends to the caller's shared history text and returns the accumulated result
internal class ObservationHistoryFormatter(private val history: Ref.ObjectRef<String>) : (ProsItem) -> String {

    override fun invoke(obs: ProsItem): String {
        return format(obs)
    }

    private fun format(obs: ProsItem): String {
        if (ProjectSearch.getTagCount() >= 3) {
            val hist = obs.getStr("obs_hist")
            if (hist == "?#?") {
                history.element += ReportLineFormatter.formatLine(obs.obj.createdMs, 0) + " " + obs.getCreatedBy()
            } else {
                try {
                    val records = hist.split(";;")
                    for(record in records) {
                        val recLen = record.length
                        // Records of three characters or fewer are skipped, such as the empty
                        // piece left after a trailing ";;".
                        if(recLen > 3) {
                            val recItems = record.split(";")
                            val stateValue = recItems[0].toInt()
                            val dateMs = recItems[1].toLong()
                            history.element += ReportLineFormatter.formatLine(dateMs, stateValue)
                            if(recItems.size > 2 ) {
                                history.element += " " + recItems[2]
                            }
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.logException(e, "OBS history corrupted")
                    return "Merkintähistoria puutteellinen"
                }

            }

            return history.element
        } else {
            return "Ei merkintähistoriaa, koska projektista puuttuu tilan valinta"
        }
    }
}
