/*
 * Touch listener that starts a drag of its holder only on a finger-down event, and only while drag
 * is enabled and the owner's selection listener allows the object. Returning false in every other
 * case leaves the event for normal click handling.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import app.sync.ProsObj
import com.telrilio.pros.Activities.MainActivity

internal class RecyclerTouchListener(val owner: ItemListAdapter, val obj: ProsObj, val holder: RecyclerView.ViewHolder) :
        View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (MainActivity.isDragEnabled()) {
            if (event!!.actionMasked == MotionEvent.ACTION_DOWN) {
                if (owner.getSelectionListener()!!.canSelect(obj)) {
                    owner.touchHelper!!.startDrag(holder)
                    return true
                }
            }
        }
        return false
    }

}
