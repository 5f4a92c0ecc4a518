/*
 * Holds the date text, picture, new-item marker and vertical icon strip of a date row, looked up
 * once from itemView so binding code can set them without repeated findViewById calls.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.telrilio.pros.sanelin.R

class DateViewHolder(itemView: View) : ItemViewHolder(itemView) {
    var dateView: TextView
    var pictureView: ImageView
    var newIconView: View
    var verticalIconsView: LinearLayout
    init{
        dateView = itemView.findViewById(R.id.txtDate)
        pictureView = itemView.findViewById(R.id.itemPicture)
        newIconView = itemView.findViewById(R.id.itemNewIcon)
        verticalIconsView = itemView.findViewById(R.id.verticalIcons)
    }
}
