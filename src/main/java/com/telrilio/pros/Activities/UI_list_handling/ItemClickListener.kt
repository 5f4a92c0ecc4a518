/*
 * Click listener that opens the owning adapter's object menu for the holder and item it was built
 * with.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ProsItem

class ItemClickListener(
    private val owner: ItemListAdapter,
    private val holder: DateViewHolder,
    private val item: ProsItem) : View.OnClickListener {
    override fun onClick(v: View) {
        owner.showObjectMenu(holder, item)
    }
}
