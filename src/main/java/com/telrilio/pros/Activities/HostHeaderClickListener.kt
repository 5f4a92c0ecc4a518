/*
 * Click listener that passes its host fragment to FragmentObs.onHeaderClicked.
 */
package com.telrilio.pros.Activities

import android.view.View

internal class HostHeaderClickListener(val host: FragmentObs) : View.OnClickListener {
    override fun onClick(view: View?) {
         FragmentObs.onHeaderClicked(host)
    }

}
