/*
 * Forwards a click on a date row to the adapter's object menu for that holder and its ItemList.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ItemList

internal class ListMenuClickListener (private val owner: ItemListAdapter, private val item: ViewHolderDate, private val report: ItemList) : View.OnClickListener
{
    override fun onClick(v: View)
    {
        owner.showObjectMenu(item, report)
    }
}
