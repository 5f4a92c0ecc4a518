/*
 * Long-click listener whose consumed result is whatever ItemListAdapter.handleLongClick returns
 * for its holder and object.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ProsObj

internal class ObjLongClickListener(val owner: ItemListAdapter, val group: ItemViewHolder, val obj: ProsObj) :
        View.OnLongClickListener {

    override fun onLongClick(view: View?): Boolean {
        return owner.handleLongClick(group, obj)
    }

}
