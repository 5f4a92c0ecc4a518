/*
 * Click listener that passes its host fragment to FragmentObs.onExtraClicked.
 */
package com.telrilio.pros.Activities

import android.view.View

internal class HostExtraClickListener(val host: FragmentObs) : View.OnClickListener {
    override fun onClick(view: View?) {
         FragmentObs.onExtraClicked(host)
    }

}
