package com.telrilio.pros.Activities

import android.view.View
import android.widget.RadioButton
import com.telrilio.pros.pros.sanelin.ViewIds

/**
 * Click listener for the rbTypeText radio button.
 * Passes the button to the fragment's [FragmentObs.updateSpecialRbColor].
 */
internal class TypeTextListener(private val host: FragmentObs) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Looked up by id rather than from view; the cast throws on null or non-RadioButton.
        val rb = host.findCachedViewById(ViewIds.rbTypeText) as RadioButton
        host.updateSpecialRbColor(rb)
    }
}
