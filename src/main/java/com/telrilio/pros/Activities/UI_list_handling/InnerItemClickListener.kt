package com.telrilio.pros.Activities.UI_list_handling

import android.support.v7.widget.RecyclerView
import android.view.View
import app.sync.ProsItem

/**
 * The holder is cast to InnerImageViewHolder on click, so only inner holders may be passed.
 */
class InnerItemClickListener(
    private val adapter: InnerListAdapter,
    private val holder: RecyclerView.ViewHolder,
    private val item: ProsItem) : View.OnClickListener {
    override fun onClick(v: View) {
        adapter.handleClick(holder as InnerImageViewHolder, item)
    }
}
