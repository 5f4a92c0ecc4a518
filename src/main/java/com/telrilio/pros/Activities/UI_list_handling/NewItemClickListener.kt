/*
 * Forwards a row click to the adapter's object menu. The FlaggedViewHolder must also be an
 * ItemViewHolder, or the cast fails at click time.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ProsObj

internal class NewItemClickListener(
        private val owner: ItemListAdapter,
        private val item: FlaggedViewHolder,
        private val report: ProsObj) : View.OnClickListener
{
    override fun onClick(v: View)
    {
        owner.showObjectMenu(item as ItemViewHolder, report)
    }
}
