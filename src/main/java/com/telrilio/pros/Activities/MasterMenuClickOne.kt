package com.telrilio.pros.Activities

import android.view.View

/**
 * Click listener that forwards to [MasterMenu.onFirstButtonClick].
 */
internal class MasterMenuClickOne(private val owner: MasterMenu) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The clicked view is ignored, so v may be null.
        owner.onFirstButtonClick()
    }
}
