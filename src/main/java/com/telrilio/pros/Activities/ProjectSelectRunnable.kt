/*
 * Opens the given project in MainActivity when run; a null item does nothing.
 */
package com.telrilio.pros.Activities

import app.sync.ProjectSearch

class ProjectSelectRunnable(private val activity: MainActivity, private val item: ProjectSearch?) : Runnable {
    override fun run() {
        if (item != null)
            activity.openProject(item.id)
    }
}
