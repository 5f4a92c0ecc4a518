/*
 * Click listener that passes its host fragment to FragmentObs.onOptionClicked.
 */
package com.telrilio.pros.Activities

import android.view.View

internal class HostOptionClickListener(val host: FragmentObs) : View.OnClickListener {
    override fun onClick(view: View?) {
       FragmentObs.onOptionClicked(host)
    }

}
