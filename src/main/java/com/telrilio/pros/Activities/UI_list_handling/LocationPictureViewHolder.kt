/*
 * Caches a location picture cell's title text and image, looked up by id once when the holder is
 * created, for the adapter to fill.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.telrilio.pros.sanelin.R

class LocationPictureViewHolder(innerView: View) :
    RecyclerView.ViewHolder(innerView) {

    var titleView : TextView
    var imageView : ImageView

    init {
        titleView = innerView.findViewById(R.id.locationPictureTitle)
        imageView = innerView.findViewById(R.id.locationPictureImage)
    }
}
