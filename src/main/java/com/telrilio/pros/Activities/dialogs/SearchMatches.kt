package com.telrilio.pros.Activities.dialogs

/**
 * The project search of one refresh of the project list: its text in upper case, and the main
 * projects that it opened because some of their projects match.
 */
class SearchMatches(val listener: SelectionListener, val upperSearch: String) {
    val expandedIds = HashSet<Long>()

    fun markExpanded(id: Long) {
        expandedIds.add(id)
    }
}
