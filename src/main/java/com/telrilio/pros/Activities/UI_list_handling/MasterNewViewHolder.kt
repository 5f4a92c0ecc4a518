/*
 * Holds the three text views of a what's-new row. They are looked up once when the holder is
 * built, so binding only sets their text. The layout must contain all three ids.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.telrilio.pros.sanelin.R

class MasterNewViewHolder (view: View) : RecyclerView.ViewHolder(view)
{
    val reportView: TextView
    val obsView: TextView
    val txtView: TextView

    init
    {
        reportView = view.findViewById(R.id.master_new_report)
        obsView = view.findViewById(R.id.master_new_obs)
        txtView = view.findViewById(R.id.master_new_txt)
    }

}
