/*
 * Forwards a click on a list row to the adapter's object menu for that row's holder and item.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ProsItem

internal class ListItemMenuClickListener(
        private val owner: ItemListAdapter,
        private val view: ListItemViewHolder,
        private val obs: ProsItem) : View.OnClickListener
{
    override fun onClick(v: View)
    {
        owner.showObjectMenu(this.view, obs)
    }
}
