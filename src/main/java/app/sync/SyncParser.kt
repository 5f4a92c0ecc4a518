/*
 * Reads a downloaded sync JSON file and merges each element of its top-level "objects" array into
 * the local SQLite store. For each element, parse fills the shared LoadItem field and calls
 * applyItem. applyItem then creates a local project, list or item, marks the local object deleted,
 * or overwrites it, based on timestamps and the object's in-server flag. External ids are
 * translated to local ids through dbHelper.getLocalId, and an object's stored attributes are
 * replaced as a whole. SyncStats counts are never reset, so they accumulate across parse calls on
 * the same instance; broadcasts report each visible change and the end of every file.
 */
package app.sync

import android.content.Context
import android.content.Intent
import com.beust.klaxon.JsonReader
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.Activities.UserSettings
import com.telrilio.pros.Activities.UI_list_handling.ListKind
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.FileUtils
import com.telrilio.pros.utils.SqliteDBHelper.DBattribute
import com.telrilio.pros.utils.SqliteDBHelper.DBobj
import com.telrilio.pros.utils.SqliteDBHelper.DBext_id
import java.io.FileReader
import kotlin.jvm.internal.Ref

class SyncParser(val pm: ProsManager) {
    /**
     * The single LoadItem reused for every JSON object; parse resets it before filling it, and
     * every private method here reads it rather than taking parameters.
     */
    var item = LoadItem()

    /**
     * convertAttr returns null for these names, so they are never stored; the "new" attribute is
     * written only by insertAttributes itself.
     */
    private val skipAttrs = listOf("project_id", "new", "updated_by")
    private val stats = SyncStats(0, 0, 0, 0,0,0)
    /**
     * Cut-off used by updateFromRemote: a not-in-server local object changed after this time keeps
     * its local data.
     */
    private var lastSynchStarted = 0L

    /**
     * Returns false only when the file is under 10 bytes; otherwise returns true even if decoding
     * throws part way, and objects applied before the exception stay applied.
     */
    fun parse(appContext: Context, pathName: String, synchStarted: Long): Boolean {
        lastSynchStarted = synchStarted
        if (FileUtils.getValidFileSize(pathName) < 10) {
            return false
        }
        val file = FileReader(pathName)
        var updateProjectList = false
        // Reset here and incremented once per object, so the log at the end reports how many
        // objects were read from this file.
        pm.updateStage = 0
        val db = pm.dbHelper.writableDatabase
        try {
            JsonReader(file).use { reader ->
                reader.beginObject {
                    while (reader.hasNext()) {
                        val name = reader.nextName()
                        // Only the "objects" member is processed; every other top-level member is
                        // read with nextString, so it is expected to be a string value.
                        if (name == "objects") {
                            reader.beginArray {
                                while (reader.hasNext()) {
                                    val jsonObj = reader.nextObject()
                                    item.reset()
                                    // Known keys go to typed fields and everything else goes to
                                    // attributes as text, with null values dropped. Numbers are
                                    // read through Number, so a quoted "123" for updated_ms
                                    // becomes null and validate will reject the object. Example:
                                    // {"id":"a1","obj_type":"itm_obs","age":5} gives objExtId "a1"
                                    // and attributes {age="5"}.
                                    for ((key, value) in jsonObj) {
                                        when (key) {
                                            "id" -> item.objExtId = value?.toString()
                                            "obj_type" -> item.objType = value?.toString()
                                            "obj_state" -> item.objState = value?.toString()
                                            "parent_id" -> item.parentExtId = value?.toString()
                                            "project_id" -> item.projectExtId = value?.toString()
                                            "updated_ms" -> item.updatedMs = (value as? Number)?.toLong()
                                            "created_ms" -> item.createdMs = (value as? Number)?.toLong()
                                            "sort_order" -> item.sortOrder = (value as? Number)?.toLong()
                                            else -> if (value != null) item.attributes[key] = value.toString()
                                        }
                                    }

                                    pm.updateStage++

                                    if (item.objState == "DEL") {
                                        updateProjectList = true
                                    } else if (item.objState?.startsWith("ACT") == true &&
                                            ((item.objType?.startsWith("obs") == true) || (item.objType == "itm_bir"))) {
                                        val parentExtId = item.parentExtId
                                        if (parentExtId != null) {
                                            val localId = pm.dbHelper.getLocalId(parentExtId)
                                            if (localId != null) {
                                                val cnt = SharedLibrary.countObs(localId, db)
                                                AppLogger.debug("detected obs/bird - local id: $localId cnt $cnt")
                                                updateProjectList = true
                                            }
                                        }
                                    }

                                    // The return value is not checked; failures are reflected only
                                    // in stats and logs.
                                    applyItem(appContext)
                                }
                            }
                        } else {
                            reader.nextString()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.logException(e, "DL-obj json decode error in $pathName")
        }

        AppLogger.info("DL-obj synch json objs: ${pm.updateStage}, stat $stats")

        broadcastSynchReady(appContext)

        return true
    }

    /**
     * The !! holds because applyItem calls this only after validate has confirmed objExtId is set;
     * returns null when there is no mapping or no stored object.
     */
    private fun findLocalObj(): DBobj? {
        val localId = pm.dbHelper.getLocalId(item.objExtId!!)
        return if (localId != null) pm.dbHelper.getObject(localId) else null
    }

    /**
     * Returns the new local id, or 0 when it fails. Projects need nothing else. Any other type
     * needs its project's external id to be mapped already, so a child that appears before its
     * parent in the file is logged as an integrity error and skipped.
     */
    private fun createLocalObject(): Long {
        var localId = 0L
        if ( item.parentExtId == null ) {
            // placeholder for objects without parent
            item.parentExtId = "?#?"
        }

        if (item.objType!!.startsWith("prj")) {
            localId = createProject()
        } else if (item.projectExtId == null) {
            AppLogger.error("DL-obj integrity1 - no project obj in $item")
            return 0L
        } else {
            val localProjectId = pm.dbHelper.getLocalId(item.projectExtId!!)
            if (localProjectId == null) {
                AppLogger.error("DL-obj integrity2 - no project obj for $item")
                return 0L
            }
            if (item.objType!!.startsWith("lst")) {
                localId = createList(localProjectId)
            } else {
                localId = createItem(localProjectId)
                // A freshly created item may reuse a local id whose media is still present, so
                // that media is deleted.
                if (localId > 0)
                    removeOldMedia(localId)
            }

        }

        if (localId < 1) {
            AppLogger.error("DL-obj object create failed $item")
            return 0L
        }

        // The mapping is registered before attributes are inserted, so later objects in the same
        // file can resolve this object through getLocalId.
        registerExtId(localId)
        insertAttributes(localId, null)
        return localId
    }

    /**
     * Calls delExtId for the previously mapped local id and for the new one, then inserts the
     * pair, so the external id ends up mapped once to the new object.
     */
    private fun registerExtId(newObjId: Long) {
        val oldLocalId = pm.dbHelper.getLocalId(item.objExtId!!)
        if (oldLocalId != null) {
            pm.dbHelper.delExtId(oldLocalId)
        }
        pm.dbHelper.delExtId(newObjId)
        val extId = DBext_id(newObjId, item.objExtId!!)
        pm.dbHelper.insertExtId(extId)
        AppLogger.debug("DL-obj Created local ext id for DL obj $extId")
    }

    /**
     * Returns the result of applyOperation for "oper" objects and true on every other path,
     * including rejected objects.
     */
    internal fun applyItem (context: Context): Boolean {

        // validate only ever clears this flag, so it is set here first; any missing required field
        // leaves it false.
        item.ready=true

        // Operation objects skip validation and the create/update logic entirely.
        if ((item.objType !=null) && (item.objType =="oper")) {
            return pm.applyOperation(item)
        }

        item.validate()
        if (!item.ready) {
            stats.errors++
            return true
        }

        val localObj = findLocalObj()
        if (!item.ready) {
            stats.errors++
            return true
        }


        val deleteRemote = item.objState=="DEL"

        // A remote deletion of an object that is unknown locally creates nothing and is not
        // counted.
        if (localObj == null) {
            if (!deleteRemote) {
                val localId = createLocalObject()
                if (localId > 0) {
                    broadcastItemChanged(context, localId)
                    stats.inserted++
                }
            }
            return true
        } else {


            if (deleteRemote) {
                // The tie goes to the server: a local ACT object updated at 1000 is kept for a
                // remote DEL at 900 but deleted for one at 1000. The deleted count also rises when
                // the local object was already inactive and no broadcast is sent.
                if ((localObj.state!="ACT") || (item.updatedMs!! >= localObj.updatedMs)) {
                    val localId = markDeleted(localObj)
                    if (localId !=0L)
                        broadcastItemChanged(context, localId)
                    stats.deleted++
                } else {
                    AppLogger.warn("Dl-obj-D skip delete - local is newer $localObj")
                }
            } else {
                // A creation-time mismatch is only logged; the update below still runs.
                if ((localObj.createdMs != item.createdMs) && (localObj.state=="ACT")) {
                    AppLogger.error("DL-obj integrity - not same localObject local: $localObj, remote: $item")
                    AppLogger.error("DL-obj integrity - create time local: ${localObj.createdMs}, remote: ${item.createdMs}")
                }


                if (updateFromRemote(localObj)) {
                    broadcastItemChanged(context, localObj.objectId)
                }
            }
        }

        return true
    }

    private fun removeOldMedia(localId: Long) {
        val localItem = pm.findItem(localId)

        if (localItem == null) {
            AppLogger.error("DL-obj removeSameIdOldMedia() - no item even stored ?")
        } else {
            localItem.deleteMedia()
        }
    }

    /**
     * Decides whether the remote copy overwrites localObj and returns true only when it does. If
     * the local object is not marked in-server, the local copy wins when it was changed after the
     * sync started or is newer; equal times copy only the age; a newer remote overwrites it. If it
     * is in-server, any difference in updatedMs (for "prj" also in user_role) overwrites;
     * otherwise only a differing age is copied.
     */
    private fun updateFromRemote(localObj: DBobj): Boolean {
        var rc = false

        // The flag is read back through changed.element after the fu.markChanged calls below, so
        // both share this ref.
        val changed = Ref.BooleanRef()
        changed.element = false
        val fu = FlagUpdater(changed)

        val localObjTmp = ProsObj(pm.dbHelper, localObj)
        val localAge = localObjTmp.getLong("age", 0)
        // A missing remote age is logged and treated as 0; a non-numeric age makes toLong throw,
        // which reaches the catch in parse and ends the file.
        val remoteAge = if (item.attributes.containsKey("age")) item.attributes["age"]!!
            else { AppLogger.error("Dl-obj remote age missing $item"); ""}
        val remoteAgeMs = if(remoteAge !="") remoteAge.toLong() else 0L

        if (localObj.type=="itm_obs") {
            val updDiff = item.updatedMs!! - localObj.updatedMs
            AppLogger.debug("json-parsing server::id: ${localObj.objectId} l-age: $localAge r-age:$remoteAge upd-diff: $updDiff ext:${item.objExtId}")
        }

        if (localObjTmp.obj.isInServer != "Y") {
            // Example: sync started at 5000 and the local object was changed at 5200, so the
            // remote copy is ignored whatever its time.
            if (localObj.updatedMs > lastSynchStarted) {
                AppLogger.warn("Dl-obj-1 skip: local modified since last synch started $localObjTmp")
            } else if (item.updatedMs!! < localObj.updatedMs) {
                if (localObj.type.startsWith("prj")) {
                    AppLogger.debug("Dl-obj-2 skip proj $localObjTmp")
                } else {
                    AppLogger.warn("Dl-obj-2 skip: local is newer $localObjTmp")
                }
            } else if (item.updatedMs!! == localObj.updatedMs) {
                AppLogger.info("Dl-obj+3 same time - update age and inServer age local: $localAge, remote: $remoteAgeMs,  $localObjTmp" )
                updateAge(localObjTmp, remoteAgeMs)

            } else if ((localAge != 0L) || (item.updatedMs!! != localObj.updatedMs)) {
                AppLogger.warn("Dl-obj+6 server newer -> update even in_server == n $localObjTmp")
                changed.element = true
            } else {
                AppLogger.info("Dl-obj-5 got age for obj $localObjTmp")
                updateAge(localObjTmp, remoteAgeMs)
            }

        } else {
            fu.markChanged(item.updatedMs!! != localObj.updatedMs, "update time changed $localObjTmp")
            if (!changed.element && localObj.type=="prj") {
                fu.markChanged(localObjTmp.getStr ("user_role") != item.attributes["user_role"], "user_role")
            }

            if ((!changed.element) && (localAge != remoteAgeMs)) {
                AppLogger.warn("DL-obj In server Y, same 'updated' but 'age' changed -> update age $localObjTmp")
                updateAge(localObjTmp, remoteAgeMs)
            }
        }

        // Attributes are rewritten first, while localObjTmp still holds the old values that the
        // "new" check compares against; then the row itself is overwritten.
        if (changed.element) {
            rc = true

            stats.updated++

            insertAttributes(localObj.objectId, localObjTmp)

            localObj.type = item.objType!!
            localObj.state = item.objState!!
            // A missing text is stored as the same "?#?" placeholder used when creating.
            localObj.text = item.attributes["text"] ?: "?#?"
            localObj.updatedMs = item.updatedMs!!
            localObj.createdMs = item.createdMs!!
            // Projects and lists keep their local sort order; only other types take the remote
            // one.
            if (!localObj.type.startsWith("prj") && !localObj.type.startsWith("lst")) {
                localObj.sortOrder = item.sortOrder!!
            }
            pm.dbHelper.updateObject(localObj, true)
        }

        return rc
    }

    /**
     * Replaces all stored attributes of objId with the converted remote ones. It also adds new=Y
     * when the object was just created (localObj null) or a content or tag attribute changed,
     * provided updated_by is not the current user and the type is in blankFieldNames.
     */
    private fun insertAttributes(objId: Long, localObj: ProsObj?) {
        var bSetImageNew = false
        var localContentNotSameAsUpdate = false
        var sameid=false

        if (localObj == null ) {
            bSetImageNew = true
        } else {
            // Old values are loaded before the stored attributes are deleted below, so getStr can
            // still compare against them.
            localObj.getAllAttributes()
        }

        pm.dbHelper.deleteObjectAttributes(objId)

        // HashMap order is arbitrary, so updated_by may come after a changed content field has
        // already set the flag; the final condition checks sameid again, so the outcome is the
        // same.
        item.attributes.forEach {
            val (name, value) = it
            if (name == "updated_by") {
                if (value == UserSettings.getCurrentUser()) {
                    sameid=true
                }
            }

            val newAttr = convertAttr(name, value)
            if (newAttr != null) {
                val attr = DBattribute(objId, name, newAttr)
                pm.dbHelper.insertAttribute(attr)

                if (!sameid )
                    // The comparison stops after the first differing content field.
                    if (!localContentNotSameAsUpdate && !bSetImageNew && (localObj != null)) {
                        if (contentFieldNames.contains(name)
                                || name.startsWith("tag")
                                || name.startsWith("tag_ch")) {
                            localContentNotSameAsUpdate = localObj.getStr(name) != newAttr
                        }
                    }
            }
        }
        if ((localContentNotSameAsUpdate || bSetImageNew) && (!sameid)
                && blankFieldNames.contains(item.objType)) {
            AppLogger.debug("JSON set NEW: " + objId)
            val attr = DBattribute(objId, "new", "Y")
            pm.dbHelper.insertAttribute(attr)
        }
    }

    /**
     * parent_obs is stored as a local id or dropped when unmapped; ref_id is stored as a local id
     * or as "?#?" (for example an unmapped "x9" becomes "?#?"); names in skipAttrs are dropped;
     * all others pass through unchanged.
     */
    private fun convertAttr(name: String, value: String): String? {
        when (name) {
            "parent_obs" -> {
                val localId = pm.dbHelper.getLocalId(value)
                if (localId != null) {
                    AppLogger.debug("OBS ref from json " + localId)
                    return localId.toString()
                }
                return null
            }

            "ref_id" -> {
                val localId = pm.dbHelper.getLocalId(value) //value == external id
                return if (localId != null) {
                    localId.toString()
                } else {
                    "?#?"
                }
            }

            in skipAttrs -> return null
        }
        return value
    }


    /**
     * Always stores and saves the age; when the remote object has obs_id it is copied and saved as
     * well, and only then does the method return true.
     */
    fun updateAge(localObj: ProsObj, remoteAge : Long): Boolean {
        var rc = false

        localObj.putAttr("age", remoteAge)

        localObj.update(true)
        stats.age++

        if (item.attributes.containsKey("obs_id")) {
            AppLogger.info("Dl-obj+OBS update OBS id " + item.attributes["obs_id"])

            localObj.putAttr("obs_id", item.attributes["obs_id"]!!)
            localObj.update(true)
            stats.obsCount++
            rc = true
        }
        return rc
    }

    private fun markDeleted(localObj: DBobj):Long {
        AppLogger.warn("DL-obj deleted in server - mark as deleted locally: $localObj, remote: $item")
        // Returns the id only when the object was ACT, so applyItem broadcasts just for objects
        // that were active; the row stays with state DEL while its attributes are removed.
        val localId = if (localObj.state=="ACT") localObj.objectId else 0L
        localObj.state = "DEL"
        pm.dbHelper.updateObject(localObj, true)
        pm.dbHelper.deleteObjectAttributes(localObj.objectId)

        return localId
    }


    /**
     * Returns obj.objectId as it stands after insertObj; createLocalObject treats any value under
     * 1 as a failed insert.
     */
    private fun createProject(): Long {
        AppLogger.info("DL-obj creating project: $item")
        val obj = DBobj(0, 0,
                item.objType!!, item.objState!!,
                item.attributes["text"] ?: "?#?", item.updatedMs!!, item.createdMs!!,item.sortOrder!!,"Y")
        pm.dbHelper.insertObj(obj, true)
        return obj.objectId
    }

    private fun createList(projectId: Long): Long {
        AppLogger.info("DL-obj creating list: $item")
        val obj = DBobj(projectId, 0,
                item.objType!!, item.objState!!,
                item.attributes["text"] ?: "?#?", item.updatedMs!!, item.createdMs!!,item.sortOrder!!,"Y")
        pm.dbHelper.insertObj(obj, true)
        return obj.objectId
    }

    /**
     * Example: external id "L7_3" looks up list "L7"; an id without '_' is used whole as the list
     * id.
     */
    private fun createItem(projectId: Long): Long {
        // the list's external id is the part of the item's external id before the first '_'
        val listExtId = item.objExtId!!.split("_")[0]
        val localListId = pm.dbHelper.getLocalId(listExtId)
        if (localListId == null) {
            AppLogger.error("DL-obj integrity - no list obj for item: $item")
            return 0L
        }
        AppLogger.info("DL-obj creating item: $item")
        val obj = DBobj(projectId, localListId,
                item.objType!!, item.objState!!,
                item.attributes["text"] ?: "?#?", item.updatedMs!!, item.createdMs!!,item.sortOrder!!,"Y")
        pm.dbHelper.insertObj(obj, true)
        return obj.objectId
    }



    /**
     * Holds one parsed JSON object; the nullable fields let validate detect which required keys
     * were absent.
     */
    class LoadItem() {
        var projectExtId : String? = null
        var objExtId: String? = null
        var objType: String? = null     //"itm_pb"
        var objState: String? = null    //ACT/DEL
        var parentExtId: String? = null //obj_id or null
        var updatedMs: Long? = null
        var createdMs: Long? = null
        var sortOrder: Long? = null

        var ready=false
        val attributes = HashMap<String, String>()

        /**
         * Only clears ready and logs each missing field; the caller must set ready to true
         * beforehand.
         */
        fun validate() {
            if (objExtId == null) reportMissing("obj_id_ext")
            if (objType == null) reportMissing("obj_type")
            if (objState == null) reportMissing("obj_state")
            if (updatedMs == null) reportMissing("updated_ms")
            if (createdMs == null) reportMissing("created_ms")
            if (sortOrder == null) reportMissing("sort_order")

//parent/project == null is ok
        }
        fun reportMissing(name:String) {
            ready = false
            AppLogger.error("DL-obj json encode - missing $name")
        }

        fun reset() {
            attributes.clear()
            projectExtId = null
            objExtId = null
            objType = null //"itm_pb"
            objState = null //ACT/DEL
            parentExtId = null
            updatedMs = null
            createdMs = null
            sortOrder = null
            ready = false
        }

        override fun toString(): String {
            return "proj: $projectExtId, obj: $objExtId, type: $objType"
        }
    }


    /**
     * Running counters logged after each file; errors counts objects rejected by validate.
     */
    class SyncStats(var inserted: Int, var updated: Int, var errors: Int,
                    var obsCount: Int, var age: Int, var deleted: Int) {

        override fun toString(): String {
            return "ins: $inserted, upd: $updated, obs: $obsCount, age: $age, del: $deleted, err: $errors"
        }
    }


    companion object {
        /**
         * The same action is used for the end of a file (item id 0) and for single changed objects
         * (their local id).
         */
        val synchReadyAction = "pros.com.synch_ready"
        val itemIdExtra = "item_id"
    }


    private fun broadcastSynchReady(appContext: Context) {
        val intent = Intent(synchReadyAction)
        intent.putExtra(itemIdExtra, 0L)
        appContext.sendBroadcast(intent)
    }

    /**
     * Any exception from sleep, such as an interruption, is ignored.
     */
    fun mySleep(ms:Long) {
        try {
            Thread.sleep(ms)
        } catch (e: Exception) {}
    }

    /**
     * Sends a broadcast only when the changed object belongs to what the current screen lists.
     * List views match on the current project and "lst" types, item and observation views on the
     * current list and "itm" types, and other views on type "prj"; search and user admin never
     * match.
     */
    private fun broadcastItemChanged(appContext: Context, prosItem: ProsItem?) {
        if (prosItem == null) return

        var show = false

        when (MainActivity.listKind) {
            ListKind.eSearch, ListKind.eUserAdmin -> {
            }
            ListKind.eLists -> {
                val project = pm.currentProject
                if (project != null && project.id == prosItem.obj.projectId && prosItem.type.startsWith("lst")) {
                    show = true
                }
            }
            ListKind.eObs, ListKind.eItems -> {
                val list = pm.currentList
                if (list != null && list.id == prosItem.obj.listId && prosItem.type.startsWith("itm")) {
                    show = true
                }
            }
            ListKind.eProjects, ListKind.eNone -> show = prosItem.type == "prj"
            else -> show = prosItem.type == "prj"
        }

        if (!show) return

        val intent = Intent(synchReadyAction)
        intent.putExtra(itemIdExtra, prosItem.id)
        appContext.sendBroadcast(intent)
        // Blocks the parsing thread for 30 ms after each broadcast that is sent.
        mySleep(30L)
    }

    /**
     * Resolves the local id first; when findItem returns null, nothing is sent.
     */
    private fun broadcastItemChanged(appContext: Context, localId: Long) {
        broadcastItemChanged(appContext, pm.findItem(localId))
    }

}
