/*
 * Looks up a project by id as a function value, serving repeats from the caller-supplied cache and
 * filling it from the database on a miss.
 */
package com.telrilio.pros.Activities

import com.telrilio.pros.utils.SqliteDBHelper

internal class ProjectLookup(
    private val owner: WhatsNewLoader,
    private val cache: MutableMap<Long, SqliteDBHelper.DBobj>,
) : (Long) -> SqliteDBHelper.DBobj? {

    override fun invoke(projectId: Long): SqliteDBHelper.DBobj? {
        return findProject(projectId)
    }

    private fun findProject(projectId: Long): SqliteDBHelper.DBobj? {
        cache[projectId]?.let { return it }

        val project = owner.menu.db.dbHelper.getObject(projectId)
        // Null results are not cached, so missing ids are queried again on every call.
        if (project != null) {
            cache[projectId] = project
        }
        return project
    }
}
