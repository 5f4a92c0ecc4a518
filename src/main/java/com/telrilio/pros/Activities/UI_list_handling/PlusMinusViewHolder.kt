/*
 * Holds the plus/minus text of a row and sets every flag false, so unlike FlaggedViewHolder it is
 * neither clickable nor hidden.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import android.widget.TextView
import com.telrilio.pros.sanelin.R

class PlusMinusViewHolder(itemView: View) : ItemViewHolder(itemView) {

    var plusMinusView: TextView

    init {
        plusMinusView = itemView.findViewById(R.id.txtPlusMinus)
        isEnabled = false
        isExpandable = false
        isClickable = false
        isSelectable = false
        isHidden = false
        isFocusable = false
    }
}
