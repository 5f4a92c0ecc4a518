/*
 * Forwards any click to reportHolderClick with the holder captured at construction.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View

internal class FirstActionClickListener(private val item: ViewHolderObsExpanded) :
    View.OnClickListener {

    override fun onClick(view: View) {
        reportHolderClick(item)
    }
}
