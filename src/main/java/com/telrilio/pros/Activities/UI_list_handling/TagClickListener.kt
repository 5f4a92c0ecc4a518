/*
 * Click listener that forwards a tap on a tag cell to TagGridAdapter.selectTag.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View

internal class TagClickListener(val adapter: TagGridAdapter, val holder: TagViewHolder) :
        View.OnClickListener {

    override fun onClick(view: View?) {
        adapter.selectTag(holder)
    }

}
