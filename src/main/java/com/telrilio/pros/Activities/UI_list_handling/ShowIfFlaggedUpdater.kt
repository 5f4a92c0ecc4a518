/*
 * Shows the urgent icon only when the flag tag from ProjectSearch.getChTagInfo() is "Y" and the
 * item is not in complete state.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ProjectSearch
import app.sync.ProsItem

internal class ShowIfFlaggedUpdater(
        private val obs: ProsItem,
        private val view: ListItemViewHolder) : Function0<Unit>
{
    override fun invoke()
    {
        val flagKey = ProjectSearch.getChTagInfo()
        // An empty key hides the icon without reading the item.
        if (flagKey.isNotEmpty() && obs.getStr(flagKey) == "Y" && !obs.isStateComplete())
            view.urgentIcon.visibility = View.VISIBLE
        else
            view.urgentIcon.visibility = View.GONE
    }
}
