/*
 * Shows a formatted expiration line on an expanded holder when the "expires" attribute is set, and
 * removes the line from the layout otherwise.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ProsItem

internal class ExpiryVisibilityUpdater(private val holder: ViewHolderObsExpanded)
{
    fun updateExpiry(itm: ProsItem)
    {
        val expires = itm.getStr("expires")

        if (expires == "?#?")
            holder.expirationView.visibility = View.GONE
        else
        {
            holder.expirationView.visibility = View.VISIBLE

            // Any value other than "?#?" must parse as a decimal Long.
            val eD = java.lang.Long.parseLong(expires)
            holder.expirationText.text = ViewHolderObsExpanded.formatExpirationDate("Time to view", eD)
        }
    }
}
