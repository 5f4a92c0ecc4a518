/*
 * Sets a row's status icon from the value of the status tag, falling back to the stat_information
 * icon.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ProjectSearch
import app.sync.ProsItem
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.sanelin.R

internal class StatusIconUpdater(
        private val obs: ProsItem,
        private val item: ProsItem,
        private val view: ListItemViewHolder) : Function0<Unit>
{
    override fun invoke()
    {
        val statusShown = 3
        // With fewer than three tags the method returns early, leaving the icon's visibility and
        // image unchanged.
        if (ProjectSearch.getTagCount() < statusShown)
            return

        val status = obs.getStr(ProjectSearch.getRbTagInfo())
        var iconId = R.drawable.stat_information

        // Hiding is checked on item, while the status is read from obs. Values "0" to "3" pick
        // their own icons; any other value, or a hidden status, keeps stat_information.
        if (!MainActivity.isStatusHidden(item))
        {
            when (status)
            {
                "0" -> iconId = R.drawable.stat_observed
                "1" -> iconId = R.drawable.stat_fixed
                "2" -> iconId = R.drawable.stat_checked
                "3" -> iconId = R.drawable.stat_cant_fix
            }
        }

        view.icon.visibility = View.VISIBLE
        view.icon.setImageResource(iconId)
    }
}
