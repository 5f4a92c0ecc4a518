/*
 * Holder that looks up an email text and a layout of vertical icons; construction sets isEnabled
 * to false.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.telrilio.pros.sanelin.R

class ViewHolderEmail(itemView: View) : ItemViewHolder(itemView) {
        var emailText: TextView = itemView.findViewById(R.id.txtEmail)
        var verticalIcons: LinearLayout = itemView.findViewById(R.id.verticalIcons)

        init {
                isEnabled = false
        }

}
