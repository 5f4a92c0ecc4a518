/*
 * Click listener that passes its host fragment to FragmentObs.onDetailClicked.
 */
package com.telrilio.pros.Activities

import android.view.View

internal class HostDetailClickListener(val host: FragmentObs) : View.OnClickListener {
    override fun onClick(view: View?) {
         FragmentObs.onDetailClicked(host)
    }

}
