package com.telrilio.pros.Activities

import android.view.View

/**
 * Forwards clicks to the menu's entry handler.
 * With an item, it behaves like MasterMenuItemClickListener: a tap opens the result by its id.
 */
internal class MasterMenuEntryClickListener(val menu: MasterMenu, val item: MasterMenu.SearchResult? = null) : View.OnClickListener {
    override fun onClick(view: View?) {
       if (item == null) MasterMenu.onEntryClicked(menu)
       else
        menu.openSearchResult(item.id)
    }

}
