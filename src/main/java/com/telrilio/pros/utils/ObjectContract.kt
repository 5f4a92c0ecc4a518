/*
 * Names the objects table and its ten columns, which give each row an id, project and list ids,
 * type, state, text, two _ms times, a sort order and a server flag.
 */
package com.telrilio.pros.utils

import android.provider.BaseColumns

class ObjectContract : BaseColumns {
    companion object {
        val tableName: String = "objects"
        val idColumn: String = "id"
        val projIdColumn: String = "proj_id"
        val listIdColumn: String = "list_id"
        val typeColumn: String = "type"
        val stateColumn: String = "state"
        val textColumn: String = "text"
        val updatedMsColumn: String = "updated_ms"
        val createdMsColumn: String = "created_ms"
        val sortOrderColumn: String = "sort_order"
        val isInServerColumn: String = "is_in_server"
    }
}
