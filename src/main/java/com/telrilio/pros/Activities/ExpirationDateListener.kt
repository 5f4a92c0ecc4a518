package com.telrilio.pros.Activities

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView
import com.telrilio.pros.Activities.UI_list_handling.ViewHolderObsExpanded
import com.telrilio.pros.pros.sanelin.ViewIds
import com.telrilio.pros.utils.AppLogger
import java.util.Calendar

/**
 * Stores the picked expiration date on the host and shows it in the expiration text view.
 */
class ExpirationDateListener internal constructor(val host: FragmentObs): DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker, selectedYear: Int, selectedMonth: Int, selectedDay: Int) {
        try {
            val day = selectedDay
            val year = selectedYear
            // The month is zero-based like Calendar.MONTH, so it is set unchanged; the log shows
            // it zero-based.
            val month = selectedMonth
            // The current time of day is kept, so the adjusted millis include it.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, day)
            AppLogger.debug("OBS expiration time from ui $day.$month $year ${ViewHolderObsExpanded.dateFormat.format(calendar.time)}")
            host.setExpirationDateChanged( ViewHolderObsExpanded.adjustExpirationTime(calendar.timeInMillis) )
            // A missing view throws here; that, like every other exception, is logged and not
            // passed on.
            val editText = host.findViewCached(ViewIds.expirationText) as TextView?
            editText!!.text = ViewHolderObsExpanded.formatExpirationDate("New", host.getExpirationDateChanged())
        } catch (e: Exception) {
            AppLogger.logException(e, "OBS expiration time set exception")
        }

    }

}
