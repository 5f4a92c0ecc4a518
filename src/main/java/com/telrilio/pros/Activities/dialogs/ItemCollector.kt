package com.telrilio.pros.Activities.dialogs

import app.sync.NoteItem
import app.sync.createRefItem

/**
 * Puts the projects of an opened main project in the rows after it, and the add-project row when
 * its projects allow adding and no search runs.
 */
class ItemCollector(private val matches: SearchMatches) {
    fun add(mainProject: NoteItem) {
        val items = matches.listener.selection.items
        items.addAll(mainProject.children)
        if (mainProject.marked && matches.upperSearch.isEmpty())
            items.add(createRefItem(matches.listener.manager, "+ Lisää projekti").also { it.refId = mainProject.id })
    }
}
