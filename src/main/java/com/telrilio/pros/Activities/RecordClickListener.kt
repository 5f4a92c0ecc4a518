/*
 * Click listener passing the clicked view on to MainActivity.onRecClicked.
 */
package com.telrilio.pros.Activities

import android.view.View

class RecordClickListener(private val activity: MainActivity): View.OnClickListener {
    override fun onClick(v: View) {
        activity.onRecClicked(v)
    }
}
