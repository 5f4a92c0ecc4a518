/*
 * Click listener that forwards any click, whatever the view, to MainActivity.onPrimaryActionClick.
 */
package com.telrilio.pros.Activities

import android.view.View

class MainPrimaryClickListener(private val activity: MainActivity): View.OnClickListener {
    override fun onClick(v:View) {
        activity.onPrimaryActionClick()
    }
}
