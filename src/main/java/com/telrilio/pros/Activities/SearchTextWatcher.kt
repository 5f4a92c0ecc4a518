/*
 * Text watcher that refilters MainActivity's records with the full current text on every change;
 * the before and after callbacks do nothing.
 */
package com.telrilio.pros.Activities

import android.text.Editable
import android.text.TextWatcher

class SearchTextWatcher(private val activity: MainActivity): TextWatcher {
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        activity.filterRecords(s.toString())
    }
    override fun afterTextChanged(s: Editable) { }
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
}
