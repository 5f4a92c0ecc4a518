/*
 * Holder that looks up a comment count text and an icon in its row view and sets isEnabled to
 * false at construction.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.telrilio.pros.sanelin.R

class ViewHolderComment(itemView: View) : ItemViewHolder(itemView) {
    var commentsText: TextView = itemView.findViewById(R.id.text_num_comments)
    var menuIcon: ImageView = itemView.findViewById(R.id.itemIcon)

    init {
        isEnabled = false
    }
}
