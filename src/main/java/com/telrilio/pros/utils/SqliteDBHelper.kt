/*
 * Stores the app's projects, lists and items, their key/value attributes, external-id mappings and
 * tracked files in one local SQLite database, and turns rows into the small data classes nested in
 * the helper. Every public method opens the writable database and runs one raw query or one
 * insert, update or delete. Read methods walk the cursor row by row into an ArrayList or return a
 * nullable single result. The update methods for objects, attributes and files fall back to an
 * insert when no row matched, and throw Error when more than one matched. Object writes also keep
 * the isInServer flag and the timestamps in step, so getUpdatedObjectsAndAllProjects and
 * getCountOfObjectsNotYetInServer can find rows that still need sending, and any schema version
 * change drops and recreates every table.
 */
package com.telrilio.pros.utils

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import kotlin.math.abs

/**
 * The helper opens sqlite.db at the companion's version. SQLiteOpenHelper calls onCreate the first
 * time the file is opened, and onUpgrade or onDowngrade when the stored version differs, so the
 * tables exist before any query below runs.
 */
class SqliteDBHelper(context: Context) : SQLiteOpenHelper(context, dbName, null, version) {
    /**
     * One row of the objects table. The type string tells projects ('prj'), lists ('lst...') and
     * items ('itm...') apart, and the queries below treat state 'ACT' as active and 'DEL' as
     * deleted. fillTimestamps and updateObject rewrite its fields in place.
     */
    class DBobj(var projectId: Long, var listId: Long, var type: String, var state: String
                , var text: String, var updatedMs: Long, var createdMs: Long, var sortOrder: Long, var isInServer: String
    ) {
        /**
         * Not a constructor parameter: it stays 0 until getObjFromCursor reads it or insertObj
         * stores the row id from db.insert, which is -1 when the insert fails. updateObject treats
         * any value of 0 or below as a row still to be inserted.
         */
        var objectId = 0L
        /**
         * Debug text only: the id comes first, then project, list, type, state, sort order, server
         * flag and text, with no column names for the later fields.
         */
        override fun toString(): String {
            return objectId.toString() + "::prj:" + projectId +
                    ", list:" + listId +
                    ", type:" + type +
                    ", " + state +
                    ", " + sortOrder +
                    ", " + isInServer +
                    ", " + text
        }
    }

    /**
     * One key/value pair of an object; the table's primary key (objId, key) allows at most one
     * value per key and object.
     */
    class DBattribute(val objId: Long, val key: String, val value: String) {
        override fun toString(): String {
            return String.format("ID:$objId $key:$value")
        }
    }

    /**
     * Pairs a local object id with an external id string; localId is the primary key of the ext-id
     * table, so each local id maps to at most one external id.
     */
    class DBext_id(val localId: Long, val extId: String) {
        override fun toString(): String {
            return String.format("ext_id: $extId  -> $localId")
        }
    }

    /**
     * One row of the files table, keyed by folderName plus localName. isInServer and isLocal hold
     * 'Y' when set, and keepMode holds cacheKeepMode for files the cache queries may pick.
     */
    class DBfile(
        var projId: Long,
        var objId: Long,
        var folderName: String,
        var localName: String,
        var remoteName: String,
        var size: Long,
        var lruMs: Long,
        var sendMs: Long,
        var createdMs: Long,
        var isInServer: String,
        var isLocal: String,
        var keepMode: String
    ) {
        /**
         * size is divided by 1024 with integer division, so 2047 bytes prints as 1 kB and anything
         * under 1024 bytes prints as 0 kB.
         */
        override fun toString(): String {
            return String.format("ID:$objId $folderName:$localName, LRU: $lruMs, size: ${size / 1024} kB")
        }
    }

    /**
     * One result row of getObjectsAttrValueCount: the project, one distinct attribute value and
     * how many objects carry it.
     */
    class GroupByTagValue(val projId: Long, val attrValue: String, val count: Int) {
        /**
         * Value equality over all three fields, so two rows read separately compare equal when
         * they hold the same project, value and count.
         */
        override fun equals(other: Any?): Boolean {
            return this === other
                    || other is GroupByTagValue
                    && projId == other.projId
                    && attrValue == other.attrValue
                    && count == other.count
        }

        override fun toString(): String {
            return "GroupByTagValue(pid=$projId, attrValue=$attrValue, count=$count)"
        }

        /**
         * Built from the same three fields as equals with the usual multiply-by-31 mixing, so
         * equal instances give equal hashes and work in sets and as map keys.
         */
        override fun hashCode(): Int {
            var result = projId.hashCode()
            result = 31 * result + attrValue.hashCode()
            result = 31 * result + count
            return result
        }
    }

    /**
     * One result row of getObjectsCountWithAttributeValue: the number of matching items for one
     * project and list pair.
     */
    class GroupByCount(val projId: Long, val listId: Long, val count: Int)



    /**
     * The index is dropped first and every statement uses IF EXISTS, so this runs without error
     * even when some tables were never created. Only onUpgrade calls it, right before onCreate
     * rebuilds the schema.
     */
    private fun dropAllTables(db: SQLiteDatabase) {
        db.execSQL(dropObjIndexSql)
        db.execSQL(dropExtIdsSql)
        db.execSQL(dropAttributesSql)
        db.execSQL(dropObjectsSql)
        db.execSQL(dropFilesSql)
    }

    /**
     * Reads columns by name rather than by position, so it works for any query that selects all
     * object columns, such as SELECT * or the objects-table star in getNewObjects. The cursor must
     * already be on a row.
     */
    private fun getObjFromCursor(cursor: Cursor): DBobj {
        val result = DBobj(
            cursor.getLong(cursor.getColumnIndex(ObjectContract.projIdColumn)),
            cursor.getLong(cursor.getColumnIndex(ObjectContract.listIdColumn)),
            cursor.getString(cursor.getColumnIndex(ObjectContract.typeColumn)),
            cursor.getString(cursor.getColumnIndex(ObjectContract.stateColumn)),
            cursor.getString(cursor.getColumnIndex(ObjectContract.textColumn)),
            cursor.getLong(cursor.getColumnIndex(ObjectContract.updatedMsColumn)),
            cursor.getLong(cursor.getColumnIndex(ObjectContract.createdMsColumn)),
            cursor.getLong(cursor.getColumnIndex(ObjectContract.sortOrderColumn)),
            cursor.getString(cursor.getColumnIndex(ObjectContract.isInServerColumn))
        )
        // The id is set after construction because DBobj takes it outside the constructor.
        result.objectId = cursor.getLong(cursor.getColumnIndex(ObjectContract.idColumn))
        return result
    }

    /**
     * Expects the cursor on a row that has the objId, key and value columns, as the SELECT *
     * queries on the attribute table provide.
     */
    private fun getAttrFromCursor(cursor: Cursor): DBattribute {
        return DBattribute(
            cursor.getLong(cursor.getColumnIndex(AttributeContract.objIdColumn)),
            cursor.getString(cursor.getColumnIndex(AttributeContract.keyColumn)),
            cursor.getString(cursor.getColumnIndex(AttributeContract.valueColumn))
        )
    }

    /**
     * Reads all twelve file columns by name; every file query here selects *, so all of them are
     * present.
     */
    private fun getFileFromCursor(cursor: Cursor): DBfile {
        return DBfile(
            cursor.getLong(cursor.getColumnIndex(FileContract.projIdColumn)),
            cursor.getLong(cursor.getColumnIndex(FileContract.objIdColumn)),
            cursor.getString(cursor.getColumnIndex(FileContract.folderColumn)),
            cursor.getString(cursor.getColumnIndex(FileContract.localColumn)),
            cursor.getString(cursor.getColumnIndex(FileContract.remoteColumn)),
            cursor.getLong(cursor.getColumnIndex(FileContract.sizeColumn)),
            cursor.getLong(cursor.getColumnIndex(FileContract.lruMsColumn)),
            cursor.getLong(cursor.getColumnIndex(FileContract.sendMsColumn)),
            cursor.getLong(cursor.getColumnIndex(FileContract.createdMsColumn)),
            cursor.getString(cursor.getColumnIndex(FileContract.isInServerColumn)),
            cursor.getString(cursor.getColumnIndex(FileContract.isLocalColumn)),
            cursor.getString(cursor.getColumnIndex(FileContract.keepModeColumn))
        )
    }

    /**
     * Writes the fields that insert and update share. projectId and isInServer are left out so
     * callers can add them, which is why updateObject never changes an object's project.
     */
    private fun addObjectValues(values: ContentValues, obj: DBobj) {
        values.put(ObjectContract.listIdColumn, obj.listId)
        values.put(ObjectContract.typeColumn, obj.type)
        values.put(ObjectContract.stateColumn, obj.state)
        values.put(ObjectContract.textColumn, obj.text)
        values.put(ObjectContract.createdMsColumn, obj.createdMs)
        values.put(ObjectContract.updatedMsColumn, obj.updatedMs)
        values.put(ObjectContract.sortOrderColumn, obj.sortOrder)
    }

    /**
     * With withDeleted false only 'ACT' rows pass, so rows in any other state are hidden too, not
     * just 'DEL' rows.
     */
    private fun activeStateClause(withDeleted: Boolean): String =
        if (withDeleted) "" else " AND " + ObjectContract.stateColumn + " == 'ACT'"

    /**
     * An empty filter adds nothing. Otherwise single quotes are doubled so the text stays inside
     * the SQL literal; for example, O'Brien becomes LIKE '%O''Brien%'. SQLite LIKE ignores case
     * for ASCII letters, and % or _ in the filter still act as wildcards.
     */
    private fun textFilterClause(textFilter: String): String =
        if (textFilter.length < 1) "" else " AND " + ObjectContract.textColumn + " LIKE '%" + textFilter.replace("'", "''") + "%'"


    // order by updated time
    fun getNewObjects(projectId: Long, limit: Int): ArrayList<DBobj> {
        // Joins objects to attributes on id = objId and keeps the active, non-'itm_ref' objects of
        // the project whose 'new' attribute is 'Y'. Because (objId, key) is unique, each object
        // appears at most once. The limit goes straight into the SQL, so a limit of 3 returns at
        // most the three most recently updated objects.
        val db = this.writableDatabase
        val result = ArrayList<DBobj>()
        val cursor =
            db.rawQuery(
                "SELECT "+ObjectContract.tableName+".* FROM " + ObjectContract.tableName + "," + AttributeContract.tableName +
                        " WHERE " + ObjectContract.stateColumn + "='ACT' AND " + ObjectContract.projIdColumn + "=" + projectId +
                        " AND " + ObjectContract.typeColumn + " <> 'itm_ref' AND " +
                        ObjectContract.tableName + "." + ObjectContract.idColumn + "=" + AttributeContract.tableName + "." + AttributeContract.objIdColumn +
                        " AND " + AttributeContract.keyColumn + " = 'new' AND " + AttributeContract.valueColumn + " = 'Y'" +
                        " ORDER BY "+ObjectContract.updatedMsColumn+" DESC LIMIT " +limit,
                null
            )
        // moveToFirst returns false on an empty result, so the list comes back empty without
        // reading any row.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                result.add(getObjFromCursor(cursor))
                cursor.moveToNext()
            }
        }
        cursor.close()
        return result
    }
    /**
     * Sums the sizes of files that are both local and on the server and were stored with the cache
     * keep mode, optionally within one folder. These are exactly the rows getFilesToDelete returns
     * for the same folder.
     */
    fun getSizeCouldRemove(folderName: String): Long {
        val db = writableDatabase
        val cursor =
            db.rawQuery(
                "SELECT SUM( " + FileContract.sizeColumn + ") FROM " + FileContract.tableName +
                        " WHERE " + FileContract.isLocalColumn + "='Y'" +
                        " AND " + FileContract.isInServerColumn + "='Y'" +
                        " AND " + FileContract.keepModeColumn + "='" + cacheKeepMode + "'" +
                        folderLimit(folderName),
                null
            )
        // Stays 0 if the cursor has no row.
        var result = 0L
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0)
        }
        cursor.close()
        return result
    }




    /**
     * An empty folder name means no folder filter. Otherwise quotes are doubled, so "a'b" yields
     * AND folder='a''b'. The result begins with " AND", so it must be appended to a WHERE clause
     * that already has a condition.
     */
    fun folderLimit(folderName: String): String {
        return if (folderName == "") "" else " AND "+FileContract.folderColumn+"='" + folderName.replace("'", "''") +"'"
    }


    /**
     * Returns the ids of active objects in the project whose attribute attr equals value. The key
     * and value are bound arguments, while projId is concatenated as a number. An object matches
     * at most once because of the attribute primary key.
     */
    fun getObjectsWithAttributeValue(projId: Long, attr: String, value: String): ArrayList<Long> {
        val db = this.writableDatabase
        val result = ArrayList<Long>()
        val cursor =
            db.rawQuery(
                "SELECT " + ObjectContract.tableName + "." + ObjectContract.idColumn + " FROM " + ObjectContract.tableName + "," + AttributeContract.tableName +
                        " WHERE " + ObjectContract.projIdColumn + "=" + projId +
                        " AND " + ObjectContract.stateColumn + "='ACT' AND " +
                        ObjectContract.tableName + "." + ObjectContract.idColumn + "=" + AttributeContract.tableName + "." + AttributeContract.objIdColumn +
                        " AND " + AttributeContract.keyColumn + " = ? AND " + AttributeContract.valueColumn + " = ?",
                arrayOf(attr, value)
            )
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                result.add(cursor.getLong(0))
                cursor.moveToNext()
            }
        }
        cursor.close()
        return result
    }
    // need both project and project list grouping
    fun getObjectsCountWithAttributeValue(attr: String, value: String): ArrayList<GroupByCount> {
        // Covers all projects at once. Only active objects of type 'itm' or 'itm_obs' whose
        // attribute attr equals value are counted, giving one GroupByCount per distinct (projId,
        // listId) pair. Pairs with no match produce no row rather than a zero count.
        val db = this.writableDatabase
        val result = ArrayList<GroupByCount>()
        val cursor =
            db.rawQuery(
                "SELECT " + ObjectContract.tableName + "." + ObjectContract.projIdColumn + "," +
                        ObjectContract.tableName + "." + ObjectContract.listIdColumn +
                        ", COUNT(" + ObjectContract.tableName + "." + ObjectContract.idColumn + ") FROM " + ObjectContract.tableName + "," + AttributeContract.tableName +
                        " WHERE " + ObjectContract.stateColumn + "='ACT' AND "+
                        "("+ObjectContract.typeColumn+"='itm' OR "+ObjectContract.typeColumn+"='itm_obs')"+
                        " AND " +
                        ObjectContract.tableName + "." + ObjectContract.idColumn + "=" + AttributeContract.tableName + "." + AttributeContract.objIdColumn +
                        " AND " + AttributeContract.keyColumn + " = ? AND " + AttributeContract.valueColumn + " = ?" +
                        " GROUP BY " + ObjectContract.tableName + "." + ObjectContract.projIdColumn + "," +
                        ObjectContract.tableName + "." + ObjectContract.listIdColumn,
                arrayOf(attr, value)
            )
        // Columns are read by position in SELECT order: 0 is projId, 1 is listId and 2 is the
        // count.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                result.add(
                    GroupByCount(
                        cursor.getLong(0),
                        cursor.getLong(1),
                        cursor.getInt(2)
                    )
                )

                cursor.moveToNext()
            }
        }
        cursor.close()
        return result
    }

    // counts active observation items of a project, grouped by the value of the given attribute
    fun getObjectsAttrValueCount(projId: Long, attr: String): ArrayList<GroupByTagValue> {
        // Example: with attr "color" and three observation items tagged red, red and blue, the
        // result has red with count 2 and blue with count 1. Items without the attribute are left
        // out by the join.
        val db = this.writableDatabase
        val result = ArrayList<GroupByTagValue>()
        val cursor =
            db.rawQuery(
                "SELECT " + ObjectContract.tableName + "." + ObjectContract.projIdColumn + "," +
                        AttributeContract.tableName + "." + AttributeContract.valueColumn +
                        ", COUNT(" + ObjectContract.tableName + "." + ObjectContract.idColumn + ") FROM " + ObjectContract.tableName + "," + AttributeContract.tableName +
                        " WHERE " + ObjectContract.stateColumn + "='ACT'" +
                        " AND " + ObjectContract.projIdColumn + "=" + projId +
                        " AND " + ObjectContract.typeColumn + "='itm_obs'" +
                        " AND " + ObjectContract.tableName + "." + ObjectContract.idColumn + "=" + AttributeContract.tableName + "." + AttributeContract.objIdColumn +
                        " AND " + AttributeContract.keyColumn + " = ?" +
                        " GROUP BY " +
                        ObjectContract.tableName + "." + ObjectContract.projIdColumn + "," +
                        AttributeContract.valueColumn
                , arrayOf(attr)
            )
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val item = GroupByTagValue(
                    cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getInt(2)
                )

                // Logs each group at debug level before adding it.
                AppLogger.debug("getObjectsAttrValueCount attr: $attr, project: ${item.projId}, tag: ${item.attrValue}, count: ${item.count}")
                result.add(item)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return result
    }

    /**
     * Returns null when no row has this id. The state is not checked, so deleted objects are
     * returned too.
     */
    fun getObject(objId: Long): DBobj? {
        val db = this.writableDatabase
        var result: DBobj? = null
        val cursor =
            db.rawQuery(
                "SELECT * FROM " + ObjectContract.tableName + " WHERE " + ObjectContract.idColumn + "=" + objId, null
            )
        if (cursor.moveToFirst()) {
            result = getObjFromCursor(cursor)
        }
        cursor.close()
        return result
    }

    /**
     * Returns the value for the key, or the fixed string "?#?" when the object has no such
     * attribute. Callers must compare against that string rather than check for null.
     */
    fun getObjectAttribute(objId: Long, key: String): String {
        val db = this.writableDatabase
        val cursor =
            db.rawQuery(
                "SELECT * FROM " + AttributeContract.tableName +
                        " WHERE " + AttributeContract.objIdColumn + "=" + objId +
                        " AND " + AttributeContract.keyColumn + "=?",
                arrayOf(key)
            )
        var result = "?#?"
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex(AttributeContract.valueColumn))
        }
        cursor.close()
        return result
    }

    /**
     * Projects are objects of type 'prj'. They come back in ascending sortOrder, which
     * fillTimestamps sets to the current time when it was 0 or below.
     */
    fun getProjects(withDeleted: Boolean = false, textFilter:String =""): ArrayList<DBobj> {
        val db = this.writableDatabase
        val result = ArrayList<DBobj>()
        val cursor =
            db.rawQuery(
                "SELECT * FROM " + ObjectContract.tableName +
                        " WHERE " + ObjectContract.typeColumn + "='prj'" +
                        activeStateClause(withDeleted) +
                        textFilterClause(textFilter) +
                        " ORDER by " + ObjectContract.sortOrderColumn,
                null
            )
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                result.add(getObjFromCursor(cursor))
                cursor.moveToNext()
            }
        }
        cursor.close()
        return result
    }

    /**
     * Selects by listId only, not by project, and matches every type starting with 'itm',
     * including 'itm_obs' and 'itm_ref'.
     */
    fun getProjectItems(listId: Long, withDeleted: Boolean = false, textFilter:String =""): ArrayList<DBobj> {
        val db = this.writableDatabase
        val result = ArrayList<DBobj>()
        val cursor =
            db.rawQuery(
                "SELECT * FROM " + ObjectContract.tableName +
                        " WHERE " + ObjectContract.listIdColumn + "=" + listId +
                        " AND " + ObjectContract.typeColumn + " like 'itm%'" +
                        activeStateClause(withDeleted) +
                        textFilterClause(textFilter) +
                        " ORDER by " + ObjectContract.sortOrderColumn,
                null
            )
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                result.add(getObjFromCursor(cursor))

                cursor.moveToNext()
            }
        }
        cursor.close()
        return result
    }

    /**
     * A project's lists are objects whose type starts with 'lst', ordered by sortOrder like
     * projects.
     */
    fun getProjLists(projId: Long, withDeleted: Boolean = false, textFilter:String =""): ArrayList<DBobj> {
        val db = this.writableDatabase
        val result = ArrayList<DBobj>()
        val cursor =
            db.rawQuery(
                "SELECT * FROM " + ObjectContract.tableName +
                        " WHERE " + ObjectContract.projIdColumn + "=" + projId +
                        " AND " + ObjectContract.typeColumn + " like 'lst%'" +
                        activeStateClause(withDeleted) +
                        textFilterClause(textFilter) +
                        " ORDER by " + ObjectContract.sortOrderColumn,
                null
            )
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                result.add(getObjFromCursor(cursor))
                cursor.moveToNext()
            }
        }
        cursor.close()
        return result
    }

    /**
     * Looks up the external id as a bound argument. Returns null when there is no mapping, and one
     * of the matches when several local ids share the same external id.
     */
    fun getLocalId(extId: String): Long? {
        val db = this.writableDatabase
        val cursor = db.rawQuery(
            "SELECT " + ExtIdContract.localIdColumn + " FROM " + ExtIdContract.tableName +
                    " WHERE " + ExtIdContract.extIdColumn + "=?", arrayOf(extId)
        )
        var result: Long? = null
        if (cursor.moveToFirst()) {
            result = cursor.getLong(cursor.getColumnIndex(ExtIdContract.localIdColumn))
        }
        cursor.close()
        return result
    }

    /**
     * With required false this is a pure lookup that may return null. With required true and no
     * mapping, a random UUID string is created, stored through insertExtId and returned, so the
     * result is never null in that case.
     */
    fun getExtId(localId: Long, required: Boolean = false): String? {
        val db = this.writableDatabase
        val cursor = db.rawQuery(
            "SELECT " + ExtIdContract.extIdColumn + " FROM " + ExtIdContract.tableName
                    + " WHERE " + ExtIdContract.localIdColumn + "=" + localId, null
        )
        var result: String? = null
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex(ExtIdContract.extIdColumn))
        }
        cursor.close()
        // Returns early when a mapping exists or none is required.
        if (result != null || !required) {
            return result
        }
        val newExtId = UUID.randomUUID().toString()
        insertExtId(DBext_id(localId, newExtId))
        return newExtId
    }

    /**
     * fillTimestamps runs first and mutates obj, so the caller sees the filled createdMs,
     * updatedMs and sortOrder. No id column is given, so SQLite assigns a new row id, which is
     * written back into obj.objectId.
     */
    fun insertObj(obj: DBobj, setInServer: Boolean = false): DBobj {
        fillTimestamps(obj)
        val db = writableDatabase
        val values = ContentValues()
        addObjectValues(values, obj)
        values.put(ObjectContract.projIdColumn, obj.projectId)
        // Rows written locally start as "n" so the not-in-server queries pick them up; "Y" is used
        // for objects that are already on the server.
        if (setInServer)
            values.put(ObjectContract.isInServerColumn, "Y")
        else
            values.put(ObjectContract.isInServerColumn, "n")

        obj.objectId = db.insert(ObjectContract.tableName, null, values)
        return obj
    }

    /**
     * The local id is the primary key, so a second insert for the same local id fails and
     * db.insert returns -1, which shows up only in the debug log. The passed object is returned
     * either way.
     */
    fun insertExtId(extIdObj: DBext_id): DBext_id {
        val db = writableDatabase
        val values = ContentValues()

        values.put(ExtIdContract.localIdColumn, extIdObj.localId)
        values.put(ExtIdContract.extIdColumn, extIdObj.extId)

        // The insert runs inside the log string, so the log line records the new row id or -1.
        AppLogger.debug("Added external id ${db.insert(ExtIdContract.tableName, null, values)} ${extIdObj.toString()}")
        return extIdObj
    }

    /**
     * Because (objId, key) is the primary key, inserting an existing key fails and db.insert
     * returns -1, keeping the old value. Use updateObjectAttribute to overwrite.
     */
    fun insertAttribute(data: DBattribute): DBattribute {
        // The row id from db.insert is discarded, so a rejected duplicate goes unnoticed by the
        // caller, who gets the same data object back.
        val db = writableDatabase
        val values = ContentValues()
        values.put(AttributeContract.objIdColumn, data.objId)
        values.put(AttributeContract.keyColumn, data.key)
        values.put(AttributeContract.valueColumn, data.value)

        db.insert(AttributeContract.tableName, null, values)
        return data
    }

    /**
     * Returns every key/value pair of the object in the table's order, or an empty list when it
     * has none.
     */
    fun getObjectAttributes(objId: Long): ArrayList<DBattribute> {
        val result = ArrayList<DBattribute>()
        val db = this.writableDatabase
        val cursor =
            db.rawQuery("SELECT * FROM " + AttributeContract.tableName + " WHERE " + AttributeContract.objIdColumn + "=" + objId, null)
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                result.add(getAttrFromCursor(cursor))

                cursor.moveToNext()
            }
        }
        cursor.close()
        return result
    }

    /**
     * Removes the mapping for this local id; nothing happens if there is none.
     */
    fun delExtId(localId: Long) {
        val db = this.writableDatabase
        val selection = ExtIdContract.localIdColumn + "=?"
        val selectionArgs = arrayOf("" + localId)
        db.delete(ExtIdContract.tableName, selection, selectionArgs)
    }

    /**
     * Returns the number of rows deleted, which is 0 or 1 because (objId, key) is unique.
     */
    fun deleteObjectAttribute(objId: Long, keyName: String): Int {
        val db = this.writableDatabase
        val selection = AttributeContract.objIdColumn + "=? AND " + AttributeContract.keyColumn + "=?"
        val selectionArgs = arrayOf(objId.toString(), keyName)
        return db.delete(AttributeContract.tableName, selection, selectionArgs)
    }

    /**
     * Deletes every attribute of the object and logs how many were removed; the object row itself
     * stays.
     */
    fun deleteObjectAttributes(objId: Long): Int {
        val db = this.writableDatabase
        val selection = AttributeContract.objIdColumn + "=?"
        val selectionArgs = arrayOf(objId.toString())
        val result = db.delete(AttributeContract.tableName, selection, selectionArgs)
        AppLogger.debug("Obj $objId deleted $result attributes")
        return result
    }

    /**
     * Upserts one attribute and then touches its object: the value is updated for (objId, key),
     * and a missing row is inserted instead. The returned count is the number of rows updated, so
     * it is 0 when the insert path ran.
     */
    fun updateObjectAttribute(data: DBattribute, setInServer: Boolean = false): Int {
        val db = this.writableDatabase
        val selection = AttributeContract.objIdColumn + "=? AND " + AttributeContract.keyColumn + "=?"
        val values = ContentValues()
        values.put(AttributeContract.valueColumn, data.value)
        val selectionArgs = arrayOf(data.objId.toString(), data.key)
        val count = db.update(
            AttributeContract.tableName,
            values,
            selection,
            selectionArgs
        )
        // A count of 0 means the key did not exist yet, so the insert adds it.
        if (count == 0) {
            insertAttribute(data)
            AppLogger.info("update DB attr requested causing insert " + data.toString())
        } else if (count != 1) {
            throw Error("Local DB integrity error updateObjectAttribute() count expected 1, was " + count + ", " + data.toString())
        }
        // Re-reading the object and passing it to updateObject refreshes its updatedMs and marks
        // it "n" unless setInServer is true, so the sync queries pick up the attribute change. The
        // !! throws a NullPointerException when no object row has this id.
        val obj = getObject(data.objId)
        this.updateObject(obj!!, setInServer)
        return count
    }

    /**
     * Fills defaults in place. With now = 1000 and an object whose sortOrder, createdMs and
     * updatedMs are all 0, all three become 1000. With createdMs 500 and updatedMs 200, updatedMs
     * is raised to 500. A sortOrder or createdMs above 0 is kept.
     */
    private fun fillTimestamps(obj: DBobj) {
        val now = System.currentTimeMillis()
        if (obj.sortOrder <= 0) {
            obj.sortOrder = now
        }
        if (obj.createdMs <= 0) {
            obj.createdMs = now
        }
        if (obj.updatedMs < obj.createdMs) {
            obj.updatedMs = obj.createdMs
        }
    }

    /**
     * Updates all shared columns of the row with obj.objectId and returns 1 on success. If the id
     * is 0 or below, or no row matched, the object is inserted through insertObj instead and 1 is
     * still returned.
     */
    fun updateObject(obj: DBobj, setInServer: Boolean = false): Int {
        val db = this.writableDatabase
        val selection = ObjectContract.idColumn + "=?"
        fillTimestamps(obj)
        val values = ContentValues()
        addObjectValues(values, obj)

        // A server-origin update keeps the object's own updatedMs. A local update stamps the
        // current time, after fillTimestamps ran, so the row counts as changed.
        if (setInServer)
            values.put(ObjectContract.isInServerColumn, "Y")
        else {
            values.put(ObjectContract.isInServerColumn, "n")
            obj.updatedMs = System.currentTimeMillis()
            values.put(ObjectContract.updatedMsColumn, obj.updatedMs)
        }
        // abs keeps the argument positive, but the update only runs for ids above 0. For any other
        // id the count is 0 and the insert path below runs.
        val selectionArgs = arrayOf("${abs(obj.objectId)}")
        val count = if (obj.objectId > 0) db.update(
            ObjectContract.tableName,
            values,
            selection,
            selectionArgs
        ) else 0
        // The fallback calls insertObj with its default setInServer, so a row created here is
        // stored as "n" and its new id is written into obj.objectId.
        if (count == 0) {
            insertObj(obj)
            AppLogger.info("update DB obj requested causing insert " + obj.toString())
            return 1
        } else if (count != 1) {
            throw Error("Local DB integrity error updateObjectAttribute() count expected 1, was " + count + ", " + obj.toString())
        }
        return count
    }

    /** Moves an object to another project; updateObject leaves the project as it is. */
    fun moveToProject(objId: Long, projectId: Long) {
        // Changes only the project column: list, state, timestamps and isInServer stay as they
        // were, and nothing happens when no row has objId.
        val values = ContentValues()
        values.put(ObjectContract.projIdColumn, projectId)
        writableDatabase.update(ObjectContract.tableName, values, ObjectContract.idColumn + "=?", arrayOf("$objId"))
    }

    /**
     * A createdMs or lruMs of 0 is replaced by the current time before the insert and also written
     * back into file. (folderName, localName) is the primary key, so inserting an existing pair
     * fails and db.insert returns -1, which is ignored.
     */
    fun insertFile(file: DBfile): DBfile {
        val db = writableDatabase

        if (file.createdMs == 0L)
            file.createdMs = System.currentTimeMillis()

        if(file.lruMs == 0L)
            file.lruMs = System.currentTimeMillis()

        val values = ContentValues()
        values.put(FileContract.projIdColumn, file.projId)
        values.put(FileContract.objIdColumn, file.objId)
        values.put(FileContract.folderColumn, file.folderName)
        values.put(FileContract.localColumn, file.localName)
        values.put(FileContract.remoteColumn, file.remoteName)
        values.put(FileContract.sizeColumn, file.size)
        values.put(FileContract.lruMsColumn, file.lruMs)
        values.put(FileContract.sendMsColumn, file.sendMs)
        values.put(FileContract.createdMsColumn, file.createdMs)
        values.put(FileContract.isInServerColumn, file.isInServer)
        values.put(FileContract.isLocalColumn, file.isLocal)
        values.put(FileContract.keepModeColumn, file.keepMode)
        db.insert(FileContract.tableName, null, values)
        return file
    }

    // skips the update when the file was used within the last 10 minutes
    fun updateFileUsed(folder:String, localName:String, usedTimeMs:Long = System.currentTimeMillis()):Int {
        // When no row exists the age check is skipped, and the update below matches nothing and
        // returns 0.
        val file = getFile(folder,localName)
        if(file!=null) {
            // Age in whole seconds since the stored LRU time. For example, a file last used 300000
            // ms ago has age 300, so the method returns 0 before any write.
            val ageSeconds = ((System.currentTimeMillis()-file.lruMs) / 1000)
            if(ageSeconds<10*60) {
                return 0
            }
        }
        AppLogger.debug("Update DB file LRU " + folder + "/" + localName)
        val db = writableDatabase
        val selection = FileContract.folderColumn + "=? AND " + FileContract.localColumn + "=?"
        val values = ContentValues()
        // The stored time is usedTimeMs, which defaults to now but can be set by the caller.
        values.put(FileContract.lruMsColumn, usedTimeMs)
        val selectionArgs = arrayOf(folder, localName)
        val count = db.update(
            FileContract.tableName,
            values,
            selection,
            selectionArgs
        )
        AppLogger.debug("Update DB file count " + count)
        return count

    }

    /**
     * A status of "Y" first passes through updateFileUsed. Then, when updateUsed is true, the same
     * update that writes isLocal also sets the LRU time to now, whatever updateFileUsed decided.
     * Returns the number of rows changed, which is 0 when the file has no row; nothing is inserted
     * in that case.
     */
    fun updateFileLocalStatus(folder: String, localName: String, status: String, updateUsed: Boolean = true): Int {
        AppLogger.debug("updateFileLocalStatus() " + folder + "/" + localName + ", status: " + status)
        if (status == "Y") {
            updateFileUsed(folder, localName)
        }
        val db = writableDatabase
        val selection = FileContract.folderColumn + "=? AND " + FileContract.localColumn + "=?"
        val values = ContentValues()
        values.put(FileContract.isLocalColumn, status)
        if (updateUsed) {
            values.put(FileContract.lruMsColumn, System.currentTimeMillis())
        }
        val selectionArgs = arrayOf(folder, localName)
        val count = db.update(
            FileContract.tableName,
            values,
            selection,
            selectionArgs
        )
        if (count < 1) {
            AppLogger.debug("No file object " + folder + "/" + localName)
        } else {
            AppLogger.debug("Update DB file " + localName + ", count " + count)
        }
        return count
    }

    /**
     * Sets only isInServer for the file; a missing row is logged as an error and no row is
     * created.
     */
    fun updateFileRemoteStatus(folder: String, localName: String, status: String) {
        AppLogger.debug("updateFileRemoteStatus() DB file obj " + folder + "/" + localName + ", status: " + status)
        val db = writableDatabase
        val selection = FileContract.folderColumn + "=? AND " + FileContract.localColumn + "=?"
        val values = ContentValues()
        values.put(FileContract.isInServerColumn, status)
        val selectionArgs = arrayOf(folder, localName)
        val count = db.update(
            FileContract.tableName,
            values,
            selection,
            selectionArgs
        )
        if (count < 1) {
            AppLogger.error("No file object " + folder + "/" + localName)
        } else {
            AppLogger.debug("Update DB file " + localName + ", count " + count)
        }
    }

    /**
     * The row is found by the file's folderName and localName, so this call cannot change those
     * two. createdMs is not written, so the stored creation time is kept. Returns the update
     * count, which is 0 when the row was newly inserted.
     */
    fun updateFile(file: DBfile):Int {
        AppLogger.debug("Update DB file " + file.toString())
        val db = writableDatabase
        val selection = FileContract.folderColumn + "=? AND " + FileContract.localColumn + "=?"
        val values = ContentValues()
        values.put(FileContract.projIdColumn, file.projId)

        values.put(FileContract.objIdColumn, file.objId)
        values.put(FileContract.folderColumn, file.folderName)
        values.put(FileContract.localColumn, file.localName)
        values.put(FileContract.remoteColumn, file.remoteName)
        values.put(FileContract.sizeColumn, file.size)
        values.put(FileContract.lruMsColumn, file.lruMs)
        values.put(FileContract.sendMsColumn, file.sendMs)
        values.put(FileContract.isInServerColumn, file.isInServer)
        values.put(FileContract.isLocalColumn, file.isLocal)
        values.put(FileContract.keepModeColumn, file.keepMode)
        val selectionArgs = arrayOf(file.folderName, file.localName)
        val count = db.update(
            FileContract.tableName,
            values,
            selection,
            selectionArgs
        )
        // No match means the file is new, so it is inserted through insertFile, which fills
        // createdMs and lruMs if they are 0.
        if (count == 0) {
            insertFile(file)
            AppLogger.info("update File obj requested causing insert " + file.toString())
        } else if (count != 1) {
            throw Error("Local DB integrity error updateFile() count expected 1, was " + count + ", " + file.toString())
        }
        return count
    }

    /**
     * Removes only the database row for the file and returns how many rows were deleted, 0 or 1
     * given the primary key.
     */
    fun deleteFile(folder: String, localName: String): Int {
        AppLogger.debug("Deleting DB file " + folder + "/" + localName)
        val db = this.writableDatabase
        val selection = FileContract.folderColumn + "=? AND " + FileContract.localColumn + "=?"
        val selectionArgs = arrayOf(folder, localName)
        val result = db.delete(FileContract.tableName, selection, selectionArgs)
        AppLogger.debug("Delete DB file count " + result)
        return result
    }

    /**
     * Returns null when the folder and name pair has no row.
     */
    fun getFile(folder: String, localName: String): DBfile? {
        val db = writableDatabase
        val cursor =
            db.rawQuery(
                "SELECT * FROM " + FileContract.tableName +
                        " WHERE " + FileContract.folderColumn + "=?" +
                        " AND " + FileContract.localColumn + "=?",
                arrayOf(folder, localName)
            )
        var result: DBfile? = null
        if (cursor.moveToFirst()) {
            result = getFileFromCursor(cursor)
        }
        cursor.close()
        return result
    }

    /**
     * Picks files that are local, not marked as on the server and have a sendMs before now,
     * earliest sendMs first. The ordering and cutoff use sendMs, not lruMs.
     */
    fun getFilesToRemoveLruAging(): ArrayList<DBfile> {
        val db = this.writableDatabase
        val result = ArrayList<DBfile>()
        val now = System.currentTimeMillis()

        val cursor =
            db.rawQuery(
                "SELECT * FROM " + FileContract.tableName +
                        " WHERE " + FileContract.isLocalColumn + "='Y'" +
                        " AND " + FileContract.isInServerColumn + "<>'Y'" +
                        " AND " + FileContract.sendMsColumn + "<" + now +
                        " ORDER BY " + FileContract.sendMsColumn,
                null
            )
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                result.add(getFileFromCursor(cursor))
                cursor.moveToNext()
            }
        }
        cursor.close()
        return result
    }

    /**
     * Same selection as getSizeCouldRemove, ordered by ascending lruMs so the least recently used
     * cache files come first.
     */
    fun getFilesToDelete(folderName: String): ArrayList<DBfile> {
        val db = this.writableDatabase
        val result = ArrayList<DBfile>()
        val cursor =
            db.rawQuery(
                "SELECT * FROM " + FileContract.tableName +
                        " WHERE " + FileContract.isLocalColumn + "='Y'" +
                        " AND " + FileContract.isInServerColumn + "='Y'" +
                        " AND " + FileContract.keepModeColumn + "='" + cacheKeepMode + "'" +
                        folderLimit(folderName) +
                        " ORDER BY " + FileContract.lruMsColumn,
                null
            )
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                result.add(getFileFromCursor(cursor))
                cursor.moveToNext()
            }
        }
        cursor.close()
        return result
    }
    /**
     * Returns every non-deleted object that is not yet on the server, plus every non-deleted
     * project whatever its server flag.
     */
    fun getUpdatedObjectsAndAllProjects(): ArrayList<DBobj> {
        val db = this.writableDatabase
        val result = ArrayList<DBobj>()
        // isInServer <> 'Y' matches "n" and every other value except 'Y'.
        val cursor =
            db.rawQuery(
                "SELECT * FROM " + ObjectContract.tableName +
                        " WHERE (" + ObjectContract.isInServerColumn + "<>'Y' OR " + ObjectContract.typeColumn + "='prj')" +
                        " AND " + ObjectContract.stateColumn + "<>'DEL'" ,
                null
            )
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                result.add(getObjFromCursor(cursor))

                cursor.moveToNext()
            }
        }
        cursor.close()
        return result
    }

    // marks all objects not in state DEL as not yet in server
    fun clearInServerAll() {
        // Afterwards every non-deleted object counts as not on the server, so the next
        // getUpdatedObjectsAndAllProjects returns all of them. The number of updated rows goes to
        // the warning log.
        val db = this.writableDatabase
        val selection = ObjectContract.stateColumn + "!=?"
        val values = ContentValues()
        values.put(ObjectContract.isInServerColumn, "n")
        val selectionArgs = arrayOf("DEL")
        AppLogger.warn("clearInServerAll() updates " + db.update(
            ObjectContract.tableName,
            values,
            selection,
            selectionArgs
        ))
    }

    /**
     * Uses the same condition as getUpdatedObjectsAndAllProjects without the project clause, so
     * projects already on the server are not counted.
     */
    fun getCountOfObjectsNotYetInServer(): Long {
        val db = this.writableDatabase
        var result = 0L;
        val cursor =
            db.rawQuery("SELECT COUNT(*) FROM " + ObjectContract.tableName
                    + " WHERE " + ObjectContract.isInServerColumn + "<>'Y'"
                    + " AND " + ObjectContract.stateColumn + "<>'DEL'"
                , null)
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0)
        }
        cursor.close()
        return result


    }

    /**
     * The tables are created before the index, which needs the objects table to exist.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(createExtIdsSql)
        db.execSQL(createObjectsSql)
        db.execSQL(createAttributesSql)
        db.execSQL(createObjIndexSql)
        db.execSQL(createFilesSql)
    }

    /**
     * Every version change, up or down, drops all tables and recreates them empty. Local objects,
     * attributes, ext ids and file records are lost and must be fetched again.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        AppLogger.warn("All data from Sqlite removed due to migration from " + oldVersion + " to " + newVersion)
        dropAllTables(db)
        onCreate(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    companion object {
        /**
         * Changing this number triggers onUpgrade or onDowngrade on existing installs, which wipes
         * the database.
         */
        private val version = 3
        private val dbName = "sqlite.db"

        /**
         * Keep-mode value that marks the files the cache queries may count and return; those
         * queries compare keepMode to it as a quoted literal.
         */
        private val cacheKeepMode = "C"
        private val userKeepMode = "U"
        /**
         * localId is INTEGER PRIMARY KEY, so it aliases the row id and allows one row per local
         * id; extId has no unique constraint.
         */
        private val createExtIdsSql = "CREATE TABLE ${ExtIdContract.tableName} (" +
                "${ExtIdContract.localIdColumn} INTEGER PRIMARY KEY," +
                ExtIdContract.extIdColumn + " TEXT" +
                ")"
        /**
         * Declaring id as INTEGER PRIMARY KEY makes it an alias for SQLite's row id, so an insert
         * without an id gets a new one, which db.insert returns.
         */
        private val createObjectsSql = "CREATE TABLE ${ObjectContract.tableName} (" +
                "${ObjectContract.idColumn} INTEGER PRIMARY KEY," +
                ObjectContract.projIdColumn + " INTEGER," +
                ObjectContract.listIdColumn + " INTEGER," +
                ObjectContract.typeColumn + " TEXT," +
                ObjectContract.stateColumn + " TEXT," +
                ObjectContract.textColumn + " TEXT," +
                ObjectContract.updatedMsColumn + " INTEGER," +
                ObjectContract.createdMsColumn + " INTEGER," +
                ObjectContract.sortOrderColumn + " INTEGER," +
                ObjectContract.isInServerColumn + " TEXT" +
                ")"
        /**
         * The composite key (objId, key) is what makes insertAttribute fail on a duplicate and
         * lets updateObjectAttribute expect at most one matched row.
         */
        private val createAttributesSql = "CREATE TABLE ${AttributeContract.tableName} (" +
                AttributeContract.objIdColumn + " INTEGER," +
                AttributeContract.keyColumn + " TEXT," +
                AttributeContract.valueColumn + " TEXT, PRIMARY KEY (" +
                AttributeContract.objIdColumn + "," + AttributeContract.keyColumn +
                "))"
        /**
         * (folder, local) is the composite key every file method selects by, so one folder cannot
         * hold two rows with the same local name.
         */
        private val createFilesSql = "CREATE TABLE ${FileContract.tableName} (" +
                FileContract.projIdColumn + " INTEGER," +
                FileContract.objIdColumn + " INTEGER," +
                FileContract.folderColumn + " TEXT," +
                FileContract.localColumn + " TEXT," +
                FileContract.remoteColumn + " TEXT," +
                FileContract.sizeColumn + " INTEGER," +
                FileContract.lruMsColumn + " INTEGER," +
                FileContract.sendMsColumn + " INTEGER," +
                FileContract.createdMsColumn + " INTEGER," +
                FileContract.isInServerColumn + " TEXT," +
                FileContract.isLocalColumn + " TEXT," +
                FileContract.keepModeColumn + " TEXT, PRIMARY KEY (" +
                FileContract.folderColumn + "," + FileContract.localColumn +
                "))"

        private val objIndexName = "objindex"
        /**
         * Index on (projId, listId) of the objects table; dropAllTables drops it by this name.
         */
        private val createObjIndexSql = "CREATE INDEX $objIndexName ON ${ObjectContract.tableName}" +
                "(${ObjectContract.projIdColumn},${ObjectContract.listIdColumn})"
        private val dropExtIdsSql = "DROP TABLE IF EXISTS ${ExtIdContract.tableName}"
        private val dropAttributesSql = "DROP TABLE IF EXISTS ${AttributeContract.tableName}"
        private val dropObjectsSql = "DROP TABLE IF EXISTS ${ObjectContract.tableName}"
        private val dropFilesSql = "DROP TABLE IF EXISTS ${FileContract.tableName}"
        private val dropObjIndexSql = "DROP INDEX IF EXISTS $objIndexName"

        /**
         * Public read-only access to the cache keep mode, so callers can store files with the
         * value the cache queries look for.
         */
        val CacheKeepMode: String
            get() {
                return cacheKeepMode
            }
    }


    /**
     * Copies the live database file to pros.db in the given folder and returns that name; reading
     * writableDatabase.path opens or creates the database first.
     */
    fun copyDbToSdcard(folder: FileUtils.FolderType): String {
        val dstFileName = "pros.db"
        FileUtils.copyFile(
            this.writableDatabase.path,
            FileUtils.getFolderFilePath(folder, dstFileName)
        )
        return dstFileName
    }
}
