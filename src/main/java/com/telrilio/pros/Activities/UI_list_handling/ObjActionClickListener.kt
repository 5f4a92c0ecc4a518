/*
 * Click listener that passes its fixed object to ItemListAdapter.handleClick.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ProsObj

internal class ObjActionClickListener(val owner: ItemListAdapter, val obj: ProsObj) : View.OnClickListener {

    override fun onClick(view: View?) {
        owner.handleClick(obj)
    }

}
