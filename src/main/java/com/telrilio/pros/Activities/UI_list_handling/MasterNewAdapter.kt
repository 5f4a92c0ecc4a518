/*
 * Shows WhatsNewData rows in a RecyclerView, inflating one layout for every row and filling its
 * three text views. A row click asks the MasterMenu to open that entry's id.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.telrilio.pros.Activities.MasterMenu
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger

/**
 * MasterNewClickListener reaches the menu through this property.
 */
class MasterNewAdapter(
        val masterMenu: MasterMenu,
        private val  objList: ArrayList<WhatsNewData>)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    override fun getItemCount(): Int
    {
        return objList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        // Create a new View, which defines the UI of the list item
        val view = masterMenu.layoutInflater.inflate(R.layout.master_new_itm, parent, false)
        return MasterNewViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        val data = objList[position]

        // The listener is set before the try block, so a row keeps its click handling even if
        // filling its texts fails.
        holder.itemView.setOnClickListener(MasterNewClickListener(this, data))

        try
        {
            val viewHolder = holder as MasterNewViewHolder
            viewHolder.reportView.text = data.report
            viewHolder.obsView.text = data.obs
            viewHolder.txtView.text = data.txt
        }
        catch (e: Exception)
        {
            // A failure, such as a holder of another type, is logged and the row's texts stay
            // unset.
            AppLogger.logException(e, "Location pictures adapter")
        }

    }

    /**
     * Every row uses the same view type.
     */
    override fun getItemViewType(position: Int): Int
    {
        return 1
    }
}
