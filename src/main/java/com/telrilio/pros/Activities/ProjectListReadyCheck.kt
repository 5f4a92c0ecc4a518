/*
 * True only while a list redraw is due, the list shows projects, a selection listener exists and
 * the item count equals expectedSize.
 */
package com.telrilio.pros.Activities

import com.telrilio.pros.Activities.UI_list_handling.ListKind
import com.telrilio.pros.Activities.dialogs.SelectionListener

class ProjectListReadyCheck(private val expectedSize: Int) {
    fun isReady(): Boolean =
        MainActivity.listRedrawDue &&
        MainActivity.listKind == ListKind.eProjects &&
        MainActivity.getSelectionListener() != null &&
        SelectionListener.getValues().size == expectedSize
}
