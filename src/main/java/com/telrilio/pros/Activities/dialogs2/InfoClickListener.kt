package com.telrilio.pros.Activities.dialogs2

import android.view.View
import app.sync.ProsObj
import com.telrilio.pros.Activities.UI_list_handling.ItemListAdapter
import com.telrilio.pros.Activities.UI_list_handling.ItemViewHolder

internal class InfoClickListener(private val fragment: ItemActionDialog, private val options: ItemListAdapter, private val item: ItemViewHolder, private val callback: ProsObj) : View.OnClickListener {

    override fun onClick(v: View) {
        // Passes the info action with this row and callback to the adapter, then closes the dialog that
        // showed it.
        options.submenuClicked(item, callback, ItemListAdapter.getActionInfo())
        fragment.dismiss()
    }
}
