/*
 * Click listener that asks ItemListAdapter to show the object menu for its holder and item.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ProsItem

internal class ObjClickListener (val owner : ItemListAdapter, val group : ViewHolderEmail, val item : ProsItem) : View.OnClickListener {

    override fun onClick(view: View?) {
        owner.showObjectMenu(group, item)
    }

}
