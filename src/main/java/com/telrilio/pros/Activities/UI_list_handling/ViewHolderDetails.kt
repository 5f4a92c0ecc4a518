/*
 * Holder that looks up a details text and a menu icon; construction sets isEnabled and
 * isExpandable false and isHidden and isFocusable true.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.telrilio.pros.sanelin.R

class ViewHolderDetails(itemView: View) : ItemViewHolder(itemView) {
        var detailsText: TextView = itemView.findViewById(R.id.txtDetails)
        var menuIcon: ImageView = itemView.findViewById(R.id.menuIcon)

        init {
                isEnabled = false
                isExpandable = false
                isHidden = true
                isFocusable = true
        }
}
