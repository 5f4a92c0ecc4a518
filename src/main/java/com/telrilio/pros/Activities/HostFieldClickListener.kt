/*
 * Click listener that passes its host fragment to FragmentObs.onFieldClicked.
 */
package com.telrilio.pros.Activities

import android.view.View

internal class HostFieldClickListener(val host: FragmentObs) : View.OnClickListener {
    override fun onClick(view: View?) {
         FragmentObs.onFieldClicked(host)
    }

}
