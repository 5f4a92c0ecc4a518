/*
 * Shows the row's expired icon when the item reports isExpired() and removes it from the layout
 * otherwise.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ProsItem

internal class ShowIfEnabledUpdater(
        private val obs: ProsItem,
        private val view: ListItemViewHolder) : Function0<Unit>
{
    override fun invoke()
    {
        if (obs.isExpired())
            view.expiredIcon.visibility = View.VISIBLE
        else
            view.expiredIcon.visibility = View.GONE
    }
}
