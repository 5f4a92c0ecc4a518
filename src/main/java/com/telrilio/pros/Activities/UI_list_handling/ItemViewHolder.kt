/*
 * Base row holder that looks up an icon and a title in the inflated view and carries per-row
 * flags. The layout must contain the itemIcon and txtTitle ids.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.sanelin.R

abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
{

    val view: View = itemView
    val backgroundView: View = itemView
    val icon: ImageView = itemView.findViewById(R.id.itemIcon)
    val title: TextView = itemView.findViewById(R.id.txtTitle)

    /**
     * Read from MainActivity.isEditable once, when the holder is built.
     */
    var isEnabled = MainActivity.isEditable
    var isExpandable = true
    var isClickable = true
    var isSelectable = true
    var isFocusable = true
    var isHidden = true

}
