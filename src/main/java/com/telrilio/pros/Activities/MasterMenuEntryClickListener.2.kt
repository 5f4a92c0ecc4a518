package com.telrilio.pros.Activities

import android.view.View

/**
 * Behaves like MasterMenuItemClickListener: a tap opens the result by its id.
 */
internal class MasterMenuEntryClickListener(val menu: MasterMenu, val item: MasterMenu.SearchResult) : View.OnClickListener {
    override fun onClick(button: View) {
        menu.openSearchResult(item.id)
    }
}
