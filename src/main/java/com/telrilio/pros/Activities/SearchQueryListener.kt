/*
 * Forwards search box text to MainActivity.searchFor; emptying the box also clears its focus and
 * calls onSearchCleared.
 */
package com.telrilio.pros.Activities

import android.widget.SearchView
import com.telrilio.pros.sanelin.R

class SearchQueryListener(private val activity: MainActivity): SearchView.OnQueryTextListener {
    override fun onQueryTextChange(newText: String): Boolean {
        var retval = false
        // An emptied box searches for the empty string first, then returns true to mark the change
        // as handled.
        if (newText == "") {
            onQueryTextSubmit("")
            val searchView = activity.findViewById<SearchView>(R.id.topSearchView)
            searchView.clearFocus()
            activity.onSearchCleared()
            retval = true
        } else {
            activity.searchFor(newText)
        }
        return retval
    }
    override fun onQueryTextSubmit(query: String): Boolean {
        activity.searchFor(query)
        return false
    }
}
