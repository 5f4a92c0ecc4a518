/*
 * Names the attributes table and its columns, where each row holds a key and value tied to an
 * object id.
 */
package com.telrilio.pros.utils

import android.provider.BaseColumns

class AttributeContract : BaseColumns {
    companion object {
        val tableName: String = "attributes"
        val objIdColumn: String = "obj_id"
        val keyColumn: String = "key"
        val valueColumn: String = "value"
    }
}
