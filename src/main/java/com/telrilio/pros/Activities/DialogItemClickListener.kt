/*
 * Click listener tied to one holder that forwards every click on its view to the adapter's
 * handleClick with that holder.
 */
package com.telrilio.pros.Activities

import android.view.View
import com.telrilio.pros.Activities.FragmentObs.ObsAdapter
import com.telrilio.pros.Activities.FragmentObs.ObsHolder

internal class DialogItemClickListener(private val adapter: ObsAdapter, private val holder: ObsHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        adapter.handleClick(holder)
    }
}
