/*
 * Streams item objects from a JSON reader, fills the parser's shared item from each one, and
 * applies that item to the database in its own transaction. A shared boolean reference records the
 * first failed apply. Objects after that failure are still read, but they are no longer applied,
 * and the caller sees the flag.
 */
package app.sync

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.beust.klaxon.JsonReader
import kotlin.jvm.internal.Ref

/**
 * Reads objects from the JSON reader and applies each one to the DB
 **/
class CursorTransaction(
    private val query: JsonReader,
    private val worker: SyncParser,
    private val flag: Ref.BooleanRef,
    private val db: SQLiteDatabase,
    private val context: Context
) {
    operator fun invoke() {
        while (query.hasNext()) {
            // The shared item is reset for each object, so fields from the previous object do not
            // carry into this one.
            query.beginObject { // add item:
                // 2nd level:
                worker.item.reset()
                while (query.hasNext()) {
                    val key = query.nextName()
                    // Known keys go to typed fields. The two millisecond keys and sort_order are
                    // parsed with toLong, so a non-numeric string throws and ends the whole loop.
                    when (key) {
                        "updated_ms" -> worker.item.updatedMs = query.nextString().toLong()
                        "obj_type" -> worker.item.objType = query.nextString()
                        "text" -> worker.item.attributes["text"] = query.nextString()
                        "obj_state" -> worker.item.objState = query.nextString()
                        "obj_id_ext" -> worker.item.objExtId = query.nextString()
                        "created_ms" -> worker.item.createdMs = query.nextString().toLong()
                        "project_id" -> worker.item.projectExtId = query.nextString()
                        "sort_order" -> worker.item.sortOrder = query.nextString().toLong()
                        else -> {
                            // Any other key is stored as a string attribute. If a key repeats, its
                            // last value wins.
                            worker.item.attributes[key] = query.nextString()
                        }
                    }
                }
                // Once the flag is true, the remaining objects are still read from the reader but
                // skipped.
                if (!flag.element) {
                    worker.pm.updateStage++
                    db.beginTransaction()
                    try {
                        // The flag becomes true when applyItem returns false, and the transaction
                        // is still marked successful then. If applyItem throws,
                        // setTransactionSuccessful is skipped and endTransaction rolls the
                        // transaction back.
                        flag.element = !worker.applyItem(context)
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                }
            }
        } // While reading items
    }
}
