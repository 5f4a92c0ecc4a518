/*
 * Text watcher that copies each edit into the text of the item bound to its holder, so the model
 * follows the field as the user types.
 */
package com.telrilio.pros.Activities

import android.text.Editable
import android.text.TextWatcher
import com.telrilio.pros.Activities.FragmentObs.ObsHolder

class ItemTextWatcher internal constructor(private val parent: ObsHolder) : TextWatcher {
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // The item is read on every change, so rebinding the holder redirects edits; it must be
        // non-null whenever text changes.
        val item = parent.item!!
        item.text = s.toString()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int,
                                   count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable) {

    }

}
