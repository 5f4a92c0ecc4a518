/*
 * Forwards any click on the attached view to the adapter, which opens the object menu for this
 * holder's object.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ProsObj

internal class DetailsClickListener(
        private val adapter: ItemListAdapter,
        private val holder: ViewHolderDetails,
        private val obj: ProsObj) : View.OnClickListener {

    override fun onClick(v: View?) {
        adapter.showObjectMenu(holder, obj)
    }
}
