/*
 * Caches the views of a full list row, found once by id from itemView: status icons, comment and
 * item counts, notification text, menu icon and a nested RecyclerView. The layout must contain
 * every one of these ids, since each field is non-null.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.telrilio.pros.sanelin.R

class ListItemViewHolder(itemView: View) : ItemViewHolder(itemView) {
    var expiredIcon: ImageView
    var urgentIcon: ImageView
    var commentsCountText: TextView
    var refLinkIcon: ImageView

    private var itemIcon: ImageView

    var innerRecycler: RecyclerView
    private var horizontalIcons: LinearLayout

    var itemCountText: TextView
    val notificationText: TextView
    var menuIcon: ImageView

    private var expanded: Boolean

    init {
        this.expiredIcon = itemView.findViewById(R.id.icon_expired)
        this.urgentIcon = itemView.findViewById(R.id.icon_urgent)
        this.commentsCountText = itemView.findViewById(R.id.text_num_comments)
        this.refLinkIcon = itemView.findViewById(R.id.icon_ref_link)

        this.itemIcon = itemView.findViewById(R.id.itemIcon)

        this.innerRecycler = itemView.findViewById(R.id.innerRecyclerView)
        this.horizontalIcons = itemView.findViewById(R.id.horisontalIcons)

        this.itemCountText = itemView.findViewById(R.id.itemCount)
        this.notificationText = itemView.findViewById(R.id.notifTxt)
        this.menuIcon = itemView.findViewById(R.id.menuIcon)
        // The row starts with isEnabled false and expanded false; binding code that needs the row
        // enabled has to set isEnabled itself.
        this.isEnabled = false
        expanded = false
    }
}
