/*
 * Declares shared field name lists and key sets for the sync package as top-level constants.
 */
package app.sync

val cacheFieldNames = listOf("tmp_path", "thump_compress", "temp_rotate", "new", "updated_ms", "created_ms", "sort_order")
val contentFieldNames = listOf("text", "file_name", "expires", "", "")
val blankFieldNames = listOf("", "", "", "", "", "")

val soundItemKeys = setOf("", "itm_sound", "itm_txt_sound")

private val blankKeys = setOf("", "")
