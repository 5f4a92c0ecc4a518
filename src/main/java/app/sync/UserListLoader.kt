/*
 * Returns the items of a project's user list, or a new empty list (with a log line) when the
 * manager finds no list.
 */
package app.sync

import android.content.Context
import com.telrilio.pros.utils.AppLogger

class UserListLoader(
    private val owner: ProsManager,
    private val context: Context
) {
    fun loadUsers(projectId: Long): ArrayList<ProsItem> {
        val userList = owner.findUserList(projectId, context, false)
        if (userList == null) {
            AppLogger.info("getUsers()- no users for $projectId")
            return ArrayList()
        }
        return userList.getItems()
    }
}
