/*
 * Holds a tag grid cell's views and bound TagItem; checkBoxToggleCheck keeps a checkbox tag's
 * selected value and its CheckBox in step.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.telrilio.pros.sanelin.R

class TagViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    var tagView: View? = view.findViewById(R.id.tag_grid_view)

    var labelView: TextView? = view.findViewById(R.id.tag_grid_label)
    var textView: TextView? = view.findViewById(R.id.tag_grid_text)
    var iconView: ImageView? = view.findViewById(R.id.tag_grid_icon)

    var tagItem: TagItem? = null

    companion object {

        val KIND_NONE = 0

        var KIND_SINGLE = 1
            internal set

        var KIND_CHECKBOX = 2
            internal set

        var KIND_GROUP = 3
            internal set

        var KIND_MULTI = 4
            internal set

        var KIND_OTHER = 5
    }

    /**
     * Non-checkbox items return false untouched; tagItem must be set, or !! throws.
     */
    fun checkBoxToggleCheck(toggle: Boolean): Boolean {
        val item = tagItem!!
        if (item.viewType != KIND_CHECKBOX) {
            return false
        } else {
            // toggle flips selected: any nonzero becomes 0 and 0 becomes 1; e.g. 3 with toggle
            // true becomes 0, the box clears and false returns.
            if (toggle) {
                if (tagItem!!.selected != 0){
                    tagItem!!.selected = 0
                } else {
                    tagItem!!.selected = 1
                }
            }
            // textView must hold a CheckBox for checkbox items, or this cast throws.
            val box = textView as CheckBox
            box.isChecked = tagItem!!.selected != 0
            return tagItem!!.selected != 0
        }
    }
}
