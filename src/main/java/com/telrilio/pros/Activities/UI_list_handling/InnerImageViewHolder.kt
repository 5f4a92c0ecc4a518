/*
 * Binds a nested list cell's image; with a non-null SelectionListener, taps on it report its Long
 * tag.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.telrilio.pros.Activities.dialogs.SelectionListener
import com.telrilio.pros.sanelin.R

class InnerImageViewHolder(innerView: View, callback: SelectionListener?) :
    RecyclerView.ViewHolder(innerView) {

    var innerImage: ImageView

    init {
        this.innerImage = innerView.findViewById(R.id.innerImage)
        // A null callback leaves the image without a click listener.
        if (callback != null) {
            this.innerImage.setOnClickListener(LongTagClickListener(callback))
        }
    }


}
