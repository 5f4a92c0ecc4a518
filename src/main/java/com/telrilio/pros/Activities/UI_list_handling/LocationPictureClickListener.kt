/*
 * Click listener that hands its fixed location picture object to
 * LocationPicturesAdapter.handleClick when its row is tapped.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ProsObj

internal class LocationPictureClickListener(val adapter: LocationPicturesAdapter, val obj: ProsObj) :
        View.OnClickListener {

    override fun onClick(view: View?) {
        adapter.handleClick(obj)
    }

}
