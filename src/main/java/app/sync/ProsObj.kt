/*
 * Wraps one database object row together with a lazily filled map of its extra attributes, gives
 * read and write access to both through string and long accessors, and serializes the object into
 * a hand-built JSON string for server sync. Reads check the attrs cache first, then the fixed row
 * columns, then a per-attribute database query whose hits are cached. Writes go into the row or
 * the cache and raise cachedValues; nothing reaches the database until update() writes the row and
 * every cached entry. Reference items of type "itm_ref" resolve to their original through ref_id,
 * so title, type and observation checks follow the original. The instance itself is the lock for
 * the cache, and the string "?#?" marks a missing value throughout.
 */
package app.sync

import com.telrilio.pros.Activities.UserSettings
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.SqliteDBHelper
import java.util.TimeZone
import kotlin.math.abs

/**
 * Comparable against ProsItem orders by id alone, ascending.
 */
open class ProsObj(val sqlite: SqliteDBHelper, var obj: SqliteDBHelper.DBobj) : Comparable<ProsItem> {

    var obsExpanded = false
    ///set when a value changed and is not yet written to DB
    var cachedValues = false
    var isNew = false
    var newCount :Int = 0
    /**
     * When set, getOriginal returns it at once and skips the ref_id lookup in the database.
     */
    var linkToOriginal : ProsObj? = null

    /**
     * deleteAttribute stores the "?#?" marker here instead of removing the key, and update()
     * writes every entry exactly as it stands.
     */
    val attrs: MutableMap<String, String> = HashMap()   ///Store and retrieve data from DB

    val obsObjList = ArrayList<ProsObj>()

    var obsPicts = ArrayList<ProsItem>()

    //untill synch to server
    var jsonString = ""

    /**
     * copyAttributes skips these keys, so a copy made by copyObject never carries them.
     */
    val DO_NOT_COPY_ATTRS = arrayOf("age", "obs_id", "email", "device_name", "first_proj")

    val id :Long get() { return obj.objectId }

    val type :String get() { return obj.type }

    /**
     * The getter turns "<br>" into newlines but the setter stores the value as given, so a value
     * read back can differ from the one set.
     */
    open var text :String
        get() = obj.text.replace("<br>", "\n")
        set(value) { obj.text = value }

    fun isPicture(): Boolean {
        return type == "itm_pict" ||
            type == "itm_pict_loc"
    }

    fun isStateComplete(): Boolean {
        val state = getStr(ProsConst.obsFieldName)
        // Any value other than "0", "1" or "3" counts as complete, including the "?#?" marker when
        // the attribute is absent.
        return (state != "0" && state != "1" && state != "3")
    }

    fun jsonLast() {
        jsonString += "\n}";
    }

    fun jsonStart() {
        jsonString = "{\n"
    }

    /**
     * Returns the stored external id if there is one. Types not starting with "itm" must already
     * have one, or the !! throws. Items get one built from the list's external id, the device key
     * and the local id (list "L7", key "dev", id 42 gives "L7_dev_42"), which is stored so the
     * next call finds it.
     */
    fun objExtId(): String {
        val ext = sqlite.getExtId(id)
        if (ext != null)
            return ext
        if (!type.startsWith("itm")) {
            return sqlite.getExtId(id, true)!!
        }
        val uniquePart = sqlite.getExtId(obj.listId, true)!!
        val newExtId = uniquePart + "_" + UserSettings.getDeviceKey() + "_" + id
        val extRec = SqliteDBHelper.DBext_id(id, newExtId)
        sqlite.insertExtId(extRec)
        AppLogger.debug("Created local ext id $extRec")
        return newExtId
    }

    /**
     * Dropping the cache discards any putAttr changes not yet saved by update(); the row is
     * reloaded only for positive ids.
     */
    fun refreshAttr() {
        synchronized(this) {
            attrs.clear()
        }

        if (id > 0) {
            obj = sqlite.getObject(abs(id))!!
        }
    }

    /**
     * The role comes from the companion object, so setCurrentRole must run first for non-reader
     * users to be stamped.
     */
    fun setCreatedBy() {
        ///readers do not stamp the creator
        if (ProsConst.readerRoles.contains(userRole)) return;
        putAttr("created_by", UserSettings.getCurrentUser());
    }

    fun shouldNotSynchToServer(): Boolean {
        // Only active objects are held back; a deleted one with the pending flag still syncs.
        if (getStr("speech_to_text_pending") == "Y" && obj.state == "ACT") {
            AppLogger.warn("Pending speech codec - not to synch $this")
            return true
        }
        return false
    }

    /**
     * Fixed row fields are written first. getAllAttributes then merges in stored attributes only
     * where the cache lacks the key, so unsaved cached values win over database ones. The ref_id
     * and parent_obs values are local ids and are swapped for the referenced objects' external
     * ids; if the target cannot be found, the key is left out.
     */
    open fun toJson(): String {
        synchronized(this) {
            addJson("obj_type", getStr("obj_type"))
            addJson("obj_id_ext", objExtId())
            addJson("obj_id", id)
            addJson("obj_state", getStr("obj_state"))
            addJson("text", getStr("text"))
            addJson("proj_id", obj.projectId)
            addJson("list_id", obj.listId)
            addJson("updated_ms", obj.updatedMs)
            addJson("created_ms", obj.createdMs)
            addJson("sort_order", obj.sortOrder)
            addJson("in_server", getStr("in_server"))
            getAllAttributes()  ///populate all atrributes from DB
            for (entry in attrs.entries) {
                if (entry.value != "?#?") {
                    if (cacheFieldNames.contains(entry.key)) continue
                    if (entry.key == "ref_id") {
                        ///Send remote id
                        val ref_object = getOriginal("toJson")
                        if (ref_object != null) {
                            addJson(entry.key, ref_object.objExtId())
                        }
                    } else if (entry.key == "parent_obs") {
                        ///Send remote id
                        try{
                            // A non-numeric value throws here and is caught below, so the key is
                            // omitted.
                            val obs :ProsObj? = getObj(entry.value.toLong())
                            if (obs != null) {
                                AppLogger.debug("OBS ref to server $id --> $obs")
                                addJson(entry.key, obs.objExtId())
                            } else {
                                AppLogger.error("Parent OBS ${entry.value} missing for $id")
                            }
                        } catch (e: Exception) {
                            AppLogger.error("Parent OBS id is not number ${entry.value} missing for $id")
                        }
                    } else {
                        addJson(entry.key, entry.value)
                    }
                }
            }
        }
        return jsonString
    }

    /**
     * Like delete(), this changes the state only in memory until update() runs.
     */
    fun undoDelete(): ProsObj {
        obj.state = "ACT"
        AppLogger.debug("\tDelete  undo$id")
        return this
    }

    fun delete(): ProsObj {
        obj.state = "TO_DEL"

        AppLogger.debug("\tMarked object as deleted $id")
        return this
    }

    /**
     * Compares against the current value (which may load and cache it from the database) to decide
     * whether to flag a change. The names obj_state, text and obj_type go to row columns; all
     * others go to the cache.
     */
    fun putAttr (attr: String, value: String) : ProsObj {

        if (getStr(attr) != value) {
            // Storing "n" over an absent attribute still writes it but does not set cachedValues.
            if (value != "n" || getStr(attr) != "?#?")    ///Do no overwrite real value with "n"
                cachedValues = true
        }

        synchronized(this) {
            when (attr) {
                "obj_state" -> obj.state = value
                "text" -> obj.text = value
                "obj_type" -> obj.type = value
                else -> {
                    attrs[attr] = value
                }
            }
        }
        return this
    }

    fun getAttr(attr: String): String {  ///Does not observe speccial names
        return getStr(attr)
    }

    /**
     * Merging through putAttr fetches the same stored value inside getStr, so it normally leaves
     * cachedValues unchanged. The returned map is the live cache.
     */
    fun getAllAttributes(): Map<String, String> {
        for (b in sqlite.getObjectAttributes(id)) {
            if (!attrs.containsKey(b.key)) putAttr(b.key, b.value)
        }
        return attrs
    }

    fun hasAttr(attr: String): Boolean {
        return getStr(attr) != "?#?"
    }

    override fun compareTo(other: ProsItem) :Int { ///Sort ascending
        return when {
            this.id < other.id -> -1
            this.id > other.id -> 1
            else -> 0
        }
    }

    /**
     * The five row columns return directly and ignore default. Other keys come from the cache or
     * from the database, and only found values are cached. A missing or non-numeric value, such as
     * "12x", yields default.
     */
    fun getLong(attr: String, default: Long) :Long
    {
        var txt :String
        synchronized(this) {  /// To avoid ConcurrentModificationException
            when (attr) {  //normal columns in obj
                "sort_order" -> return obj.sortOrder
                "proj_id" -> return obj.projectId
                "updated_ms" -> return obj.updatedMs
                "list_id" -> return obj.listId
                "created_ms" -> return obj.createdMs
            }

            if (hasAttrKey(attr)) {  ///check if obj has that attribute
                txt =  getStr(attr)  ///get from cache
            } else {
                txt = sqlite.getObjectAttribute(
                    abs(id),
                    attr
                )   ///retrieve from DB. Add to cache if found
                if (txt != "?#?") {  ///add to cache
                    attrs[attr] = txt
                }
            }

            if (txt == "?#?") {
                return default
            }
        }
        // Parsing runs outside the lock because txt is already a local copy.
        try {
            return txt.toLong()
        } catch (ex: Exception){
            AppLogger.warn("getLong() from DB is not a number $txt, using $default")
            return default
        }
    }

    fun getStrToFloat(attr: String, default: Float):Float {   //get attr in float
        val txt = getStr(attr)
        if (txt == "?#?") return default
        return try {
            // A comma is accepted as the decimal separator, so "3,5" parses as 3.5.
            val numb = txt.replace(",",".")
            numb.toFloat()
        } catch (e: Exception) {
            AppLogger.error("getStrToFloat() error obj $this")
            AppLogger.logException(e, "ProsObj getStrToFloat")
            default
        }
    }

    /**
     * maxIndex stays -1 when no name matched.
     */
    data class AttrIndexList(
        val names: List<String>,
        val maxIndex: Int
    )

    /**
     * Only keys whose suffix after attrBase parses to an index above 0 count. On "prj" objects,
     * the second ";"-separated part of the value must also be "Y". With values fld1="Name;Y",
     * fld2="Date;N" and fld3="X;Y", the result is names [fld1, fld3] and maxIndex 3. Names follow
     * HashMap order, not index order.
     */
    fun getAttrIndexList(attrBase :String) :AttrIndexList {
        val attrList :MutableList<String> = mutableListOf()
        var maxIdx = -1
        for (entry in getAllAttributes().entries) {
            if (entry.key.startsWith(attrBase) && !entry.value.contains("?#?")) {
                ///is it field definition
                val title = if (type == "prj") {
                    ///Look for active fields: second element is Y
                    val attr_elements = entry.value.split(";")
                    attr_elements.size >= 2 && attr_elements[1] == "Y"
                } else {
                    true
                }
                if (title) {
                    val i = getAttrIndex(attrBase, entry.key)
                    if (i > 0) {  ///ones after: starting after 1
                        attrList.add(entry.key)   ///found one
                        if (maxIdx < i)
                            maxIdx = i
                    }
                }
            }
        }
        val attrIndexList = AttrIndexList(attrList.toList(), maxIdx)
        return attrIndexList
    }

    fun shortenedText(txt :String, maxLen :Int): String {
        var title = txt.replace("<br>", "\n")
        if (title.length > maxLen)
            // The ellipsis is appended after cutting, so "abcdef" with maxLen 4 gives "abcd...",
            // which is maxLen plus three characters.
            title = title.substring(0,maxLen) + "..."
        return title
    }

    fun putAttr(attr: String, value: Long): ProsObj {

        ///compare numbers to set modif status
        if (getLong(attr, -1) != value)   ///previous value, -1 if missing or other
            cachedValues = true

        synchronized(this) {
            // Only sort_order and list_id are written to row columns here; every other key, even
            // proj_id or updated_ms, is cached as a decimal string.
            when (attr) {
                "sort_order" -> obj.sortOrder = value
                "list_id" -> obj.listId = value
                else -> putAttr(attr, value.toString())
            }
        }
        return this
    }

    /**
     * Reference items take their original's title, user roles show email, and pictures have none.
     * Observations get an obs_id prefix, so obs_id "12" with text "Broken pipe" gives "12 Broken
     * pipe".
     */
    fun getTitle(maxLen: Int = 30): String {
        if (type == "itm_ref") {
            val obj = getOriginal("obj title")
            if (obj != null) return obj.getTitle(maxLen)
            return ""
        }
        if (type == "itm_user_role") {
            return getStr("email")
        }
        if (isPicture()) return ""  ///No title for pictures

        if (isObservation()) {  ///begins with obs id
            if (getStr("obs_id") != "?#?")
                return getStr("obs_id") + " " + shortenedText(text, maxLen)
            return shortenedText(text, maxLen)
        }
        // A list without rep_ind falls through to the plain text title.
        if (type == "lst") {  ///begins with index
            val idx = getStr("rep_ind")
            if (idx != "?#?")
                return idx + " " + shortenedText(text, maxLen)
        }
        return if (hasText()) {
            shortenedText(text, maxLen)
        } else {
            ""
        }
    }

    fun hasText(): Boolean {
        // Text made only of spaces counts as no text.
        return text.replace(" ", "") != "" && text != "?#?"  ///null may come from DB
    }

    fun isActive(): Boolean {
        return obj.state == "ACT"
    }

    override fun toString(): String {
        val age = getStr("age")
        val ext = sqlite.getExtId(id) ?: "?"
        return "OBJ-$obj, age: $age, ext: $ext"
    }

    fun deleteAttributeInDb(attr :String) {
        sqlite.deleteObjectAttribute(id, attr)
    }

    open fun update(uptoDateInServer: Boolean = false) {
        // Negative ids are never written to the database.
        if (id < 0) {
            AppLogger.debug("ProsObj:update - ignore updating negative id $this")
            return
        }

        // Unlike setCreatedBy, this stamps the creator whatever the role.
        if (obj.createdMs == 0L) {
            putAttr("created_by", UserSettings.getCurrentUser())
        }

        if (type == "itm_obs") {
            if (ProsConst.obsFieldName != "") {
                // Read from the database because getStr would return the changed cached value.
                val old = sqlite.getObjectAttribute(id, ProsConst.obsFieldName)
                val new = getStr(ProsConst.obsFieldName)
                if (new != old) {   ///History entries value;time;user joined by ;;
                    val obsHist = getStr("obs_hist")
                    var newObsHist = "$new;${System.currentTimeMillis()};${UserSettings.getCurrentUser()}"
                    // Entries are "value;time;user" joined by ";;", so history "1;1000;u1" with a
                    // new status "2" becomes "1;1000;u1;;2;<now>;<user>". This must happen before
                    // the write loop so obs_hist is saved too.
                    newObsHist = if (obsHist != "?#?") "$obsHist;;$newObsHist" else newObsHist
                    putAttr("obs_hist", newObsHist)
                }
            }
        }

        synchronized(this) {
            sqlite.updateObject(obj, uptoDateInServer)

            for (entry in attrs.entries) {
                val attr = entry.key
                val value = entry.value
                sqlite.updateObjectAttribute(
                    SqliteDBHelper.DBattribute(
                        objId = abs(id), key = attr, value = value
                    ), uptoDateInServer
                )
            }
            cachedValues = false
        }
    }

    /**
     * Clears the "new" flag in both the database and the cache, then does the same on the
     * original. The id check stops the recursion, because a non-reference object is its own
     * original.
     */
    fun confirmNewShown() {
        if (getStr("new") == "Y") {   ///remove flag if set
            AppLogger.debug("confirmNewShown NEW: cleared $id")
            deleteAttributeInDb("new")
            attrs.remove("new")
        }

        ///Clear flag in original item too
        val obj = getOriginal("confirm shown")
        if (obj != null)
            if (obj.id != id) {   ///if not first one
                obj.confirmNewShown()
            }
    }

    /**
     * The suffix after base is parsed as an integer: "fld12" with base "fld" gives 12. Non-numeric
     * suffixes, such as "fldA", or names shorter than base give -1.
     */
    fun getAttrIndex(base: String, attr :String) :Int{
        var idx = -1

        try {
            idx = attr.substring(base.length).toInt()
        } catch (ex :Exception) { }

        return idx
    }

    fun deleteAttribute(attr: String) {
        // Storing the marker makes hasAttr false at once, and update() then writes the marker to
        // the database.
        putAttr(attr, "?#?")
    }

    fun isSameOriginal(ref : ProsObj) :Boolean {
        val obj1 = getOriginal("src")
        val obj2 = ref.getOriginal("dst")
        // Returns true when either side cannot be resolved, not only when both resolve to the same
        // id.
        return ((obj1 == null) || (obj2 == null) || obj1.id == obj2.id)
    }

    fun addJson(attr: String, value: String) {
        // Only backslashes and quotes are escaped, backslashes first so the added escapes are not
        // doubled; the key is inserted without escaping.
        val encoded_value = value.replace("\\", "\\\\").replace("\"", "\\\"");
        val encoded = "\"${attr}\"" //json quote char
        addJsonStr("$encoded: \"${encoded_value}\"")
    }

    fun addJson(attr: String, value: Long) {
        val encoded = "\"${attr}\"" //json quote char
        addJsonStr("$encoded: $value")
    }

    /**
     * Reads stored attributes from the database, so values cached but not yet saved are not
     * copied.
     */
    fun copyAttributes(toObj :ProsObj)
    {
        for (b in sqlite.getObjectAttributes(id)) {
            if (!DO_NOT_COPY_ATTRS.contains(b.key) && b.value != "?#?") {
                toObj.putAttr(b.key, b.value)
            }
        }
    }

    fun addTimeZoneToJson() {
        // Both the raw offset and the DST savings are in milliseconds and are sent as quoted
        // strings.
        val tz = TimeZone.getDefault();
        val rawOffset = tz.rawOffset
        val dst = tz.dstSavings
        this.addJson("tz_offset_ms", rawOffset.toString())
        this.addJson("tz_dst_ms", dst.toString())
    }

    /**
     * Reloads the row by id, so the !! throws if it is absent. Zeroing createdMs makes a later
     * update() stamp created_by on the copy.
     */
    fun copyObject(): ProsObj {
        val obj = sqlite.getObject(this.id)
        val copyObj = ProsObj(sqlite, obj!!)
        copyObj.obj.objectId = 0
        copyObj.obj.createdMs = 0
        copyObj.obj.updatedMs = 0
        copyObj.obj.sortOrder = 0
        copyAttributes(copyObj)
        copyObj.setCreatedBy()
        return copyObj
    }

    /**
     * Wraps the row as a ProsItem; returns null when no row has that id.
     */
    fun getObj(objId :Long) :ProsObj? {
        val obj = sqlite.getObject(objId)
        if (obj != null) {
            return ProsItem(sqlite, obj)
        }
        return null
    }

    /**
     * Non-references return themselves. A reference reads ref_id, where a missing, non-numeric or
     * zero value gives null. A reference pointing at another reference is followed recursively,
     * and the result is not stored in linkToOriginal.
     */
    fun getOriginal(dbgLabel: String): ProsObj? {
        ///get original obs in case of refItem
        if (type != "itm_ref")
            return this   ///for original type return self

        val original = linkToOriginal
        if (original != null) return original

        var origObjectId :Long = 0
        val txt = getStr("ref_id")
        try {
            if (txt !="?#?")
                origObjectId = txt.toLong()
            else {
                AppLogger.error("$dbgLabel - original object reference missing for $obj")
                return null
            }
        } catch (e : java.lang.Exception) {
            AppLogger.error("Local ATTR_REF_ID is not valid $txt, obj $obj")
        }
        if (origObjectId ==0L) {
            AppLogger.error("$dbgLabel - original object reference missing.2 for $obj")
            return null
        }
        val obj = getObj(origObjectId)
        if (obj != null) {
            if (obj.type == "itm_ref")
                return obj.getOriginal("Recursive")   ///just a reference
            return obj
        }
        AppLogger.error("$dbgLabel - missing reference object $origObjectId")
        return null
    }

    /**
     * A database miss is not cached, so a missing attribute is queried again on every call.
     */
    fun getStr(attr :String) :String {
        synchronized(this) {
            if (attrs.containsKey(attr)) {   ///get from cache
                return attrs[attr]!!
            }

            when (attr) {
                "obj_state" -> return obj.state
                "in_server" -> return obj.isInServer
                "sort_order" -> return obj.sortOrder.toString()
                "updated_ms" -> return obj.updatedMs.toString()
                "text" -> return obj.text
                "obj_type" -> return obj.type
                "list_id" -> return obj.listId.toString()
                "created_ms" -> return obj.createdMs.toString()
            }

            val txt = sqlite.getObjectAttribute(
                abs(id),
                attr
            )
            if (txt != "?#?") {
                attrs[attr] = txt    ///put in cache
            }
            return txt
        }
    }

    fun getCreatedBy(): String {
        val created_by = getStr("created_by")
        return if (created_by == "?#?")
            "?"
        else {
            created_by
        }
    }

    /**
     * The first pair after the opening brace gets only a newline and later pairs get a comma
     * first. An empty jsonString is opened with jsonStart, while the closing brace needs jsonLast.
     * Newlines in the pair are sent as "<br>".
     */
    private fun addJsonStr(str :String) {
        val withHtmlNL = str.replace("\n", "<br>")
        if (jsonString.length > 0) {  //existing items
            if (jsonString == "{\n") {  //just first item
                jsonString += "\n" + withHtmlNL
            } else
                jsonString += ",\n" + withHtmlNL
        } else {
            jsonStart()  //create new Jason content
            jsonString += withHtmlNL
        }
    }

    private fun hasAttrKey(attr: String): Boolean {
        synchronized(this) {
            return attrs.containsKey(attr)
        }
    }

    /**
     * Prefers the stored orig_type, then the resolved original's type, and otherwise returns
     * "itm_ref" itself.
     */
    fun getOriginalType() :String {
        /// get type of original object in case of ITM_REFERNCE
        if (obj.type != "itm_ref")
            return obj.type   ///type of non-reference proj /list
        val orig_type = getStr("orig_type");
        if (orig_type != "?#?")
            return orig_type;
        val original = getOriginal("getOriginalType()")
        if (original != null)
            return original.type

        return type
    }

    fun isObservation(): Boolean {
        if (obj.type != "itm_ref")
            return obj.type == "itm_obs"   ///type of non-reference proj /list
        val obj = getOriginal("Check obs")
        if (obj != null)
            return obj.isObservation()
        return false
    }

    fun isOriginalPicture(): Boolean {
        val objType = getOriginalType()
        return  objType == "itm_pict" ||
                objType == "itm_pict_loc"
    }

    fun isParentItem(): Boolean {
        val objType = getOriginalType()
        return  objType == "itm_obs" ||
                objType == "itm_title"
    }

    fun isCreatedByMe(): Boolean {
        return getCreatedBy() == UserSettings.getCurrentUser()
    }

    /**
     * Returns true only for a parsable expires value at or above the threshold, on an object whose
     * state is not complete, when the current time has passed that value. A non-numeric value is
     * logged and returns false.
     */
    fun isExpired(): Boolean {
        if (getStr("expires") == "?#?") return false;
        try {
            val expires = getStr("expires").toLong();
            ///Ignore timestamps below this threshold
            if (expires < 1545000000000)
                return false
            //Do not hide unusual items like not done etc.
            if (isStateComplete())
                return false;

            return (System.currentTimeMillis() > expires)
        } catch (e: Exception) {
            AppLogger.logException(e, "expire time decoding error $this")
        }
        return false;
    }

    companion object {
        /**
         * One role is shared by every instance and starts as "role_reader" until setCurrentRole
         * changes it.
         */
        private var userRole = "role_reader"

        fun setCurrentRole(role: String) {
            userRole = role
        }
    }

}  ///end ProsObj
