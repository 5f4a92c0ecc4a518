package com.telrilio.pros.Activities

import android.view.View
import android.widget.RadioButton
import com.telrilio.pros.pros.sanelin.ViewIds

/**
 * Click listener for the rbSoundOnly radio button.
 * Passes the button to the fragment's [FragmentObs.updateSpecialRbColor].
 */
internal class SoundOnlyListener(private val host: FragmentObs) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Uses the cached lookup rather than view; the cast throws if it isn't a RadioButton.
        val rb = host.findCachedViewById(ViewIds.rbSoundOnly) as RadioButton
        host.updateSpecialRbColor(rb)
    }
}
