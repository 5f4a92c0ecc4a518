/*
 * Shows the reference-link icon only for items of type "itm_ref" and removes it from the layout
 * for every other type.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ProsItem

internal class RefBadgeVisibilityUpdater(
        private val obs: ProsItem,
        private val view: ListItemViewHolder) : Function0<Unit>
{
    override fun invoke()
    {
        if (obs.type == "itm_ref")
            view.refLinkIcon.visibility = View.VISIBLE
        else
            view.refLinkIcon.visibility = View.GONE
    }
}
