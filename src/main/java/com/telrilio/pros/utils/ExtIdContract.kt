/*
 * Names the ext_ids table, which pairs a local id with an external id.
 */
package com.telrilio.pros.utils

import android.provider.BaseColumns

class ExtIdContract : BaseColumns {
    companion object {
        val tableName: String = "ext_ids"
        val localIdColumn: String = "local_id"
        val extIdColumn: String = "ext_id"
    }
}
