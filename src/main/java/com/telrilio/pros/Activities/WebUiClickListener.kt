package com.telrilio.pros.Activities

import android.view.View

/**
 * Click listener for the web UI menu item.
 */
internal class WebUiClickListener(private val owner: UserSettings) : View.OnClickListener {
    override fun onClick(v: View?) {
        // v is unused; any view wired here opens menuWebUi.
        owner.menuWebUi()
    }
}
