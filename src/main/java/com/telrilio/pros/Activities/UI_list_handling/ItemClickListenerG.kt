package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ItemList

/**
 * Does the same as ItemClickListenerF: a date-row click goes to onDateClick with its report.
 */
internal class ItemClickListenerG (private val owner: ItemListAdapter, private val item: ViewHolderDate, private val report: ItemList) : View.OnClickListener
{
    override fun onClick(v: View)
    {
        owner.showObjectMenu(item, report)
    }
}
