/*
 * Sets a search holder's count badge from ProjectSearch.newCount, then confirms the new state as
 * shown.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ProjectSearch

internal class BadgeUpdater(
        private val obs: ProjectSearch,
        private val view: ViewHolderComment) : Function0<Unit>
{
    override fun invoke()
    {
        // INVISIBLE keeps the badge's space, so a count of zero or less blanks it without shifting
        // the row.
        if (obs.newCount > 0)
        {
            view.commentsText.visibility = View.VISIBLE
            view.commentsText.text = obs.newCount.toString()
        }
        else
            view.commentsText.visibility = View.INVISIBLE

        // Runs on every invoke, after the count has been read.
        obs.confirmNewShown()
    }
}
