/*
 * Passes the clicked view's tag to SelectionListener.onSelect; the tag must be a non-null Long or
 * the cast throws.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import com.telrilio.pros.Activities.dialogs.SelectionListener

internal class LongTagClickListener(private val callback: SelectionListener) : View.OnClickListener {

    override fun onClick(view: View) {
        val tag = view.tag as Long
        callback.onSelect(tag)
    }
}
