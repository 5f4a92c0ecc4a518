/*
 * Click listener that forwards any click, whatever the view, to
 * MainActivity.onSecondaryActionClick.
 */
package com.telrilio.pros.Activities

import android.view.View

class MainSecondaryClickListener(private val activity: MainActivity): View.OnClickListener {
    override fun onClick(v: View) {
        activity.onSecondaryActionClick()
    }
}
