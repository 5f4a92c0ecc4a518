/*
 * Builds the start screen's "what's new" rows. It asks each project for its newest objects, merges
 * them, keeps the overall newest and turns each into a WhatsNewData with a "project / list" path,
 * an observation id and a shortened title.
 */
package com.telrilio.pros.Activities

import app.sync.ProsItem
import com.telrilio.pros.Activities.UI_list_handling.WhatsNewData
import com.telrilio.pros.utils.SqliteDBHelper

/**
 * The start screen's "what's new": the items marked new in any project, the latest first.
 */
internal class WhatsNewLoader(val menu: MasterMenu) {
    private val projects = ProjectLookup(this, HashMap<Long, SqliteDBHelper.DBobj>())

    fun load(): List<WhatsNewData> {
        val db = menu.db.dbHelper
        // Each project gives at most 20 candidates, and only 20 survive overall: with three
        // projects, 60 objects are sorted by updatedMs and the newest 20 are kept.
        return db.getProjects().flatMap { db.getNewObjects(it.objectId, 20) }.sortedByDescending { it.updatedMs }.take(20).map {
            val item = ProsItem(db, it)
            // A missing project or list leaves its side of the path empty, for example " /
            // Raportti". An obs_id of "?#?" is shown as an empty string.
            WhatsNewData(it.objectId, "${projects(it.projectId)?.text ?: ""} / ${db.getObject(it.listId)?.text ?: ""}",
                item.getStr("obs_id").takeIf { id -> id != "?#?" } ?: "", item.getTitle(60))
        }
    }
}
