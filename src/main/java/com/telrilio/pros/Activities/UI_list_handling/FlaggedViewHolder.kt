/*
 * Holder whose flags start clickable and hidden, with enabled, expandable, selectable and
 * focusable all false.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View

class FlaggedViewHolder(itemView: View) : ItemViewHolder(itemView) {
    init {
        isEnabled = false
        isExpandable = false
        isClickable = true
        isSelectable = false
        isHidden = true
        isFocusable = false
    }
}
