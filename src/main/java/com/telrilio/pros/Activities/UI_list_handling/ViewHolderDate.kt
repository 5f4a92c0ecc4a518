/*
 * Holder for a row with date text, comment count text and icon; sets isEnabled false at
 * construction, and CommentCountUpdater writes counts into its comment text.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.telrilio.pros.sanelin.R

class ViewHolderDate(itemView: View) : ItemViewHolder(itemView)  {

        val dateText: TextView = itemView.findViewById(R.id.txtDate)
        var commentsText: TextView = itemView.findViewById(R.id.text_num_comments)
        var menuIcon: ImageView = itemView.findViewById(R.id.itemIcon)

        init {
                isEnabled = false
        }
}
