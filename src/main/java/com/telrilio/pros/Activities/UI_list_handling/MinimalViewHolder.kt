/*
 * Holder that adds no views and only sets isEnabled to false.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View

class MinimalViewHolder(itemView: View) : ItemViewHolder(itemView) {
    init{
        isEnabled = false
    }
}
