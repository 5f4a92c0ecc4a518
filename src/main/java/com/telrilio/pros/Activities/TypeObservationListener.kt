package com.telrilio.pros.Activities

import android.view.View
import android.widget.RadioButton
import com.telrilio.pros.pros.sanelin.ViewIds

/**
 * Click listener for the rbTypeObs radio button.
 * Passes the button to the fragment's [FragmentObs.updateSpecialRbColor].
 */
internal class TypeObservationListener(private val host: FragmentObs) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Fetched by id instead of using view; the cast throws if the lookup yields null or
        // another type.
        val rb = host.findCachedViewById(ViewIds.rbTypeObs) as RadioButton
        host.updateSpecialRbColor(rb)
    }
}
