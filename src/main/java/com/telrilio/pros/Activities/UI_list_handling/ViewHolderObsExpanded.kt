/*
 * Holds an expanded row with a tag list, an expiration area and a menu icon. The init block gives
 * the edit button, expiration area and tag list three separate action listeners, each built with
 * this holder. bindObs stores the item on the holder. The companion formats expiration timestamps
 * as day.month.year and moves a timestamp to 18:00 of its local day.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.sync.ProsItem
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.SystemInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ViewHolderObsExpanded(itemView: View) : ItemViewHolder(itemView) {
    internal var tagRecyclerView: RecyclerView = itemView.findViewById(R.id.tagRecyclerView)
    internal var expirationView: LinearLayout = itemView.findViewById(R.id.expirationView)
    internal var expirationText: TextView = itemView.findViewById(R.id.expirationText)
    internal var menuIcon: ImageView = itemView.findViewById(R.id.menuIcon)

    /**
     * Null until bindObs runs.
     */
    internal var obs: ProsItem? = null
    init {
        val editDetailsButton = itemView.findViewById<ImageButton>(R.id.editDetails)
        editDetailsButton.setOnClickListener(FirstActionClickListener(this))
        expirationView.setOnClickListener(SecondActionClickListener(this))
        tagRecyclerView.setOnClickListener(ThirdActionClickListener(this))
        isEnabled = false
    }

    fun bindObs(obs: ProsItem) {
        this.obs = obs
    }

    companion object {
        /**
         * Day and month are written without leading zeros; the formatter is one shared instance.
         */
        val dateFormat = SimpleDateFormat("d.M.yyyy", Locale.US)
        /**
         * Formats in the default time zone and logs whole days left, truncated toward zero, so 1.5
         * days logs 1 and a past time logs a negative count.
         */
        fun formatExpirationDate(label: String, timeMillis: Long): String {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timeMillis
            val formatted = dateFormat.format(calendar.time)
            AppLogger.debug("OBS expiration time $label, expiration time ${formatted}, $timeMillis ms, dt ${(timeMillis-System.currentTimeMillis())/(1000*3600*24)} days")
            return formatted
        }
        // Moves the time to 18:00 (raw zone offset, no DST) of the same local day
        fun adjustExpirationTime(millis: Long): Long {
            val timeZone: TimeZone = TimeZone.getDefault()
            // The raw offset ignores daylight saving, so during one hour of daylight saving the
            // result reads 19:00 on the local clock.
            val offset = timeZone.getRawOffset()
            val midnight = 24*3600*1000
            val onHours = 18 * 3600 * 1000
            // With offset +3,600,000 and millis at 23:30 UTC, the remainder is 1,800,000;
            // subtracting it gives 23:00 UTC, which is local midnight, and adding 18 hours gives
            // 18:00 local time.
            val alignedTime = (millis - (offset + millis) % midnight) + onHours

            AppLogger.debug("OBS expiration time adjusted time from ui ms: $millis ${SystemInfo.formatTimestamp(alignedTime, false)}")
            return alignedTime
        }
    }
}
