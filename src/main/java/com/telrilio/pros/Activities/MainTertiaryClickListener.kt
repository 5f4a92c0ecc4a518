/*
 * Click listener that forwards any click, whatever the view, to
 * MainActivity.onTertiaryActionClick.
 */
package com.telrilio.pros.Activities

import android.view.View

class MainTertiaryClickListener(private val activity: MainActivity): View.OnClickListener {
    override fun onClick(v:View) {
        activity.onTertiaryActionClick()
    }
}
