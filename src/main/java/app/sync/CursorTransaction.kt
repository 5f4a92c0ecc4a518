package app.sync

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import b.a.a.b_2
import kotlin.jvm.internal.Ref

/**
 * Reads objects from the JSON reader and applies each one to the DB
 **/
class CursorTransaction(
    private val query: b_2,
    private val worker: SyncParser,
    private val flag: Ref.BooleanRef,
    private val db: SQLiteDatabase,
    private val context: Context
) {
    /**
     * Copies each incoming object's fields into worker.item and then applies it to the DB.
     */
    operator fun invoke() {
        while (query.p()) {
            query.b { // add item:
                // 2nd level:
                worker.item.obj
                while (query.p()) {
                    val key = query.q()
                    // Listed keys go to typed fields. toLong throws on non-numeric text. Any other
                    // key is kept as a string in values.
                    when (key) {
                        "updated_ms" -> worker.item.updatedMs = query.r().toLong()
                        "obj_type" -> worker.item.type = query.r()
                        "text" -> worker.item.text = query.r()
                        "obj_state" -> worker.item.state = query.r()
                        "obj_id_ext" -> worker.item.objectId = query.r()
                        "created_ms" -> worker.item.createdMs = query.r().toLong()
                        "project_id" -> worker.item.projectId = query.r()
                        "sort_order" -> worker.item.sortOrder = query.r().toLong()
                        else -> {
                            worker.item.values[key] = query.r()
                        }
                    }
                }
                // Once applyItem returns false, the remaining objects are still read but neither
                // counted nor applied.
                if (!flag.element) {
                    worker.pm.synchCount++
                    db.beginTransaction()
                    flag.element = !worker.applyItem(context)
                    // Each item commits in its own transaction, even when applyItem returns false;
                    // that result only stops later items.
                    db.setTransactionSuccessful()
                    db.endTransaction()
                }
            }
        } // While reading items
    }
}
