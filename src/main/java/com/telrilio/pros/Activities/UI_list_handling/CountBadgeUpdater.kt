/*
 * Shows or hides a row's comment-count badge from the item's new flag and count, then confirms the
 * new state as shown.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ProsItem

internal class CountBadgeUpdater(
        private val obs: ProsItem,
        private val view: ListItemViewHolder) : Function0<Unit>
{
    override fun invoke()
    {
        if (obs.isNew || obs.newCount > 0)
        {
            view.commentsCountText.visibility = View.VISIBLE
            // A new item with no new comments gets a visible one-space badge, a marker with no
            // number.
            if (obs.newCount > 0)
                view.commentsCountText.text = obs.newCount.toString()
            else
                view.commentsCountText.text = " "
        }
        else
            view.commentsCountText.visibility = View.INVISIBLE

        obs.confirmNewShown()
    }
}
