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
            // The month is zero-based like Calendar.MONTH, so it is set unchanged; the log shows
            // it zero-based.
            // The current time of day is kept, so the adjusted millis include it.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, selectedYear)
            calendar.set(Calendar.MONTH, selectedMonth)
            calendar.set(Calendar.DAY_OF_MONTH, selectedDay)
            AppLogger.debug("OBS expiration time from ui $selectedDay.$selectedMonth $selectedYear ${ViewHolderObsExpanded.dateFormat.format(calendar.time)}")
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
