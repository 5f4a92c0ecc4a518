package com.telrilio.pros.Activities

import android.view.View
import android.widget.RadioButton
import com.telrilio.pros.pros.sanelin.ViewIds

/**
 * Click listener for the rbSoundText radio button.
 * Passes the button to the fragment's [FragmentObs.updateSpecialRbColor].
 */
internal class SoundTextListener(private val host: FragmentObs) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Looked up by id, not from the view argument; the cast throws on null or non-RadioButton.
        val rb = host.findCachedViewById(ViewIds.rbSoundText) as RadioButton
        host.updateSpecialRbColor(rb)
    }
}
