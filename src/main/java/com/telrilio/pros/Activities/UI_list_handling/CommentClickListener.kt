/*
 * Forwards any click on the attached view to the adapter, which opens the object menu for this
 * holder and project.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ProjectSearch

internal class CommentClickListener(
        private val adapter: ItemListAdapter,
        private val holder: ViewHolderComment,
        private val project: ProjectSearch) : View.OnClickListener {

    override fun onClick(v: View?) {
        adapter.showObjectMenu(holder, project)
    }

}
