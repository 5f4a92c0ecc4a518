package com.telrilio.pros.Activities

import android.view.View

/**
 * Click listener that forwards to [MasterMenu.onThirdButtonClick].
 */
internal class MasterMenuClickThree(private val owner: MasterMenu) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The clicked view is ignored, so v may be null.
        owner.onThirdButtonClick()
    }
}
