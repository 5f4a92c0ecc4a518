/*
 * Forwards a click on an expanded holder to the adapter's object menu for that holder and item.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ProsItem

internal class ObsMenuClickListener(
        private val owner: ItemListAdapter,
        private val view: ViewHolderObsExpanded,
        private val obs: ProsItem) : View.OnClickListener
{
    override fun onClick(v: View)
    {
        owner.showObjectMenu(view, obs)
    }
}
