/*
 * Ignores which view was clicked and passes its stored holder to reportHolderClick.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View

internal class ThirdActionClickListener(private val item: ViewHolderObsExpanded) :
    View.OnClickListener {

    override fun onClick(view: View) {
        reportHolderClick(item)
    }
}
