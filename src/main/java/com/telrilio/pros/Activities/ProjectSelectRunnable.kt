package com.telrilio.pros.Activities

import app.sync.data.model.ProjectObj

class ProjectSelectRunnable(private val activity: MainActivity, private val item: ProjectObj?) : Runnable {
    override fun run() {
        // A null item makes run do nothing.
        if (item != null)
            activity.openProject(item.getId())
    }
}
