/*
 * Wraps a stored object as a note with marked and pinned flags and child entries. Its text getter
 * shows "Yleinen" for empty or "?#?" text and turns "<br>" into newlines.
 */
package app.sync

import com.telrilio.pros.utils.SqliteDBHelper

class NoteItem(sqlite: SqliteDBHelper, obj: SqliteDBHelper.DBobj) : ProsObj(sqlite, obj) {

    val children = ArrayList<ProjectSearch>()

    var marked = false
    var pinned = false

    override var text: String
        get() {
            return (if (obj.text.isEmpty() || obj.text == "?#?") "Yleinen" else obj.text.replace("<br>", "\n"))
        }
        set(value) { obj.text = value }
}
