/*
 * Opens the search result it holds, by id, through MasterMenu when clicked.
 */
package com.telrilio.pros.Activities

import android.view.View

internal class MasterMenuItemClickListener(val menu: MasterMenu, val item: MasterMenu.SearchResult) : View.OnClickListener {
    override fun onClick(button: View) {
        menu.openSearchResult(item.id)
    }

}
