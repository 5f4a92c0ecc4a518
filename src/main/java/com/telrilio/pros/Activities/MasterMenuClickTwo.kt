package com.telrilio.pros.Activities

import android.view.View

/**
 * Click listener that forwards to [MasterMenu.onSecondButtonClick].
 */
internal class MasterMenuClickTwo(private val owner: MasterMenu) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The clicked view is ignored, so v may be null.
        owner.onSecondButtonClick()
    }
}
