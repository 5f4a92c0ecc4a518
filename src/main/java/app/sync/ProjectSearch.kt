/*
 * Holds a project's tag definitions, its role permissions and a search across lists. loadTags
 * parses the project's tag attributes into fields of the companion object. Every instance shares
 * that state, so the last project loaded replaces it. matchesObs, isTagMissingAt and the label
 * getters read that state, so loadTags or ensureTagsLoaded must run first. getSearchResult walks
 * every list through a prepared search object and returns whole item groups. hasPermissionTo maps
 * an action name to role sets, and each check goes through getRole, which also records the current
 * role.
 */
package app.sync

import android.content.Context
import android.widget.Toast
import com.telrilio.pros.Activities.UserSettings
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.SqliteDBHelper

class ProjectSearch(sqlite: SqliteDBHelper, projObj: SqliteDBHelper.DBobj) : ProsObj(sqlite, projObj) {

    /**
     * resultList mixes two kinds of entry: each matching list, added once before its first group,
     * and the items of that group. obsCount counts matched groups, not items.
     */
    data class SearchResult(val resultList: ArrayList<ProsObj>, val obsCount: Int)

    companion object {
        /**
         * getSearchResult skips any list whose type is in this array, with all of its items.
         */
        private val excludedLists = arrayOf("lst_search", "lst_users", "lst_proj_pict", "lst_report_hist")
        private val excludedItemTags = arrayOf("")
        private val usersAndHistoryLists = arrayOf("lst_users", "lst_report_hist")
        /**
         * Roles allowed to manage; also exposed through getManageRoles for checks outside this
         * class.
         */
        private val manageRoles = setOf("role_admin", "role_inspect")
        fun getManageRoles () : Set<String> {
            return manageRoles
        }
        private val viewRoles = setOf("role_admin", "role_inspect", "role_repair", "role_reader")
        private val createRoles = setOf("role_admin", "role_inspect", "role_repair")
        private val editRoles = setOf("role_admin", "role_inspect", "role_repair")
        fun getUsersAndHistoryLists () : Array<String> {
            return usersAndHistoryLists
        }
        private val statusIcons = arrayListOf(R.drawable.stat_observed, R.drawable.stat_fixed, R.drawable.stat_checked, R.drawable.stat_cant_fix, R.drawable.stat_information)
        fun getStatusIcons () : ArrayList<Int> {
            return statusIcons
        }
        /**
         * The getters here return the shared companion fields themselves, not copies, so callers
         * see whatever the next loadTags puts there.
         */
        private var chTagList: AttrIndexList? = null
        fun getChTagList () : AttrIndexList? {
            return chTagList
        }
        private var tagList: AttrIndexList? = null
        fun getTagList () : AttrIndexList? {
            return tagList
        }
        private var txtTagList: AttrIndexList? = null
        fun getTxtTagList () : AttrIndexList? {
            return txtTagList
        }
        private var chTagInfo = ""
        fun getChTagInfo () : String {
            return chTagInfo
        }
        private var rbTagInfo = ""
        fun getRbTagInfo () : String {
            return rbTagInfo
        }
        private var tagCount = 0
        fun getTagCount () : Int {
            return tagCount
        }
        private var txtTagValues = ArrayList<String>()
        fun getTxtTagValues () : ArrayList<String> = txtTagValues
        private var tagValues: List<String>? = null
        fun getTagValues () : List<String>? {
            return tagValues
        }
        /**
         * One flag per RB tag key, in tagList order. A flag is true only when that key's first row
         * has an empty third column, and isTagMissingAt uses the same index into tagList.names.
         */
        private var rbTagFlags = ArrayList<Boolean>()
        private var emptyTagKeys = ArrayList<String>()
        private var emptyTagLabels = ArrayList<String>()
        fun getEmptyTagLabels () : ArrayList<String> {
            return emptyTagLabels
        }
        /**
         * Row labels per RB tag, aligned by index with tagList.names. loadTags clears and reuses
         * the inner lists, so a list returned earlier by getRbTagLabels changes with the next
         * load.
         */
        private var rbTagLabels = ArrayList<ArrayList<String>>()
        fun getAllRbTagLabels () : ArrayList<ArrayList<String>> {
            return rbTagLabels
        }
        // Tags count as loaded only if both tag lists are non-empty and cachedProjectId equals this project's id
        private var cachedProjectId = 0L
    }

    /**
     * The base class builds the JSON first, then jsonLast runs on it before jsonString is
     * returned.
     */
    override fun toJson() : String {
        super.toJson()
        jsonLast()
        return jsonString
    }

    /**
     * Calls loadTags unless cachedProjectId equals id and both the CH and RB tag lists exist and
     * are non-empty. A project with no CH tags or no RB tags therefore reloads on every call.
     */
    fun ensureTagsLoaded() {
        val tagsValid = cachedProjectId == id && chTagList != null && tagList != null &&
                chTagList!!.names.isNotEmpty() && tagList!!.names.isNotEmpty()
        if (!tagsValid) {
            loadTags()
        }
    }

    // Falls back to the default name when main_proj_name is unset or empty
    fun getMainProjectName(): String {
        val attr = getStr("main_proj_name")
        val memName = if (attr != "?#?" && attr != "") attr else "Yleinen"
        return memName
    }

    /**
     * Reads user_role and substitutes role_unknown, with a warning, when it is unset. The result
     * is stored through setCurrentRole, so every permission check also updates the current role.
     */
    fun getRole(): String {
        var role = getStr("user_role")
        if (role == "?#?") {
            AppLogger.warn("No role defined for project " + id + ", " + text)
            role = "role_unknown"
        }
        setCurrentRole(role)

        return role
    }

    /**
     * Rebuilds all shared tag state from this project's attributes. chTagInfo and rbTagInfo come
     * from the first stag_ch and stag keys, minus each key's first character.
     */
    fun loadTags() {
        chTagInfo = ""
        chTagList = getAttrIndexList("stag_ch")
        if (chTagList!!.names.isNotEmpty()) {
            chTagInfo = chTagList!!.names[0].substring(1) // drop the first character
        }
        tagList = getAttrIndexList("stag")
        if (tagList!!.names.isNotEmpty()) {
            rbTagInfo = tagList!!.names[0].substring(1) // drop the first character
            // The first RB tag's value is split into rows on ;; so tagCount is its number of rows,
            // e.g. A;1;;B;2 gives two.
            tagValues = getStr(tagList!!.names[0]).split(";;")
            tagCount = tagValues!!.size
            if (tagValues!!.isEmpty()) {
                tagCount = 0
            }
        } else {
            rbTagInfo = ""
            tagValues = listOf()
            tagCount = 0
        }
        // Collect the labels of every RB tag and one flag per tag from its first row
        var celIdx = 0
        rbTagLabels.clear()
        rbTagFlags.clear()
        for (tagKey in tagList!!.names) {
            val labels = getStr(tagKey).split(";;") // split the rows
            // Reuses the inner list at this index if an earlier load left one, otherwise appends a
            // new one.
            if (rbTagLabels.size > celIdx)
                rbTagLabels[celIdx].clear()
            else
                rbTagLabels.add(ArrayList<String>())
            var rowIdx = 0
            for (cel in labels) {
                val celValues = cel.split(";")
                rbTagLabels[celIdx].add(celValues[0] )
                // the flag comes from the third column of the first row
                if (rowIdx==0)
                    // Only the first row sets the flag, so each key adds exactly one flag. Good;1;
                    // splits into Good, 1 and an empty third column, giving true; Good;1;x or
                    // Good;1 gives false.
                    if (celValues.size > 2) rbTagFlags.add(celValues[2] == "") else rbTagFlags.add(false)
                rowIdx++
            }
            celIdx++
        }
        // collect the TXT tags whose second field is empty
        emptyTagKeys.clear()
        emptyTagLabels.clear()
        txtTagList = getAttrIndexList("")
        // Holds the first ;-field of every TXT tag value, in key order.
        txtTagValues = ArrayList(txtTagList!!.names.map { getStr(it).split(";")[0] })
        if (txtTagList!!.names.isNotEmpty()) {
            for (tagKey in txtTagList!!.names) {
                val values = getStr(tagKey).split(";")
                // A value like Note; splits into Note and an empty second field, so it is
                // collected; Note alone has one field and is skipped.
                if (values.size>1 && values[1]=="") {
                    emptyTagKeys.add(tagKey)
                    emptyTagLabels.add(values[0])
                }
            }
        }
    }

    /**
     * Requires getListById to return a list for searchId; a null result throws at the non-null
     * assertion.
     */
    fun getSearchResult(
        appContext: Context,
        pm: ProsManager,
        searchId: Long
    ): SearchResult {
        // load the search list
        val searchObj=pm.getListById (searchId, appContext, false)!!

        var resultSize = 0
        val resultList = ArrayList<ProsObj>()
        var lastList : ItemList? = null
        // Adds the list itself once, before its first reported group, tracking it through
        // lastList. It then adds the group's items and counts one group per call.
        val addReport = { list: ItemList, obj: List<ProsObj> ->
            if (lastList!=list) {
                lastList=list
                resultList.add(lastList!!)
            }
            for(v in obj) resultList.add(v)
            resultSize++
        }
        // stop collecting once the result holds more than 300 entries
        val maxCheck = {
            if (resultList.size > 300) {
                AppLogger.debug("Search maxResultExceeded()")
                true
            } else false
        }

        // The search object is prepared against this project before any call to matches.
        searchObj.prepareSearch(this)
        val allLists = pm.getAllLists()
        val obsList = ArrayList<ProsObj>()
        for (list in allLists) {
            if (list.type in excludedLists) {
                continue
            }
            var listMatched = false
            for (
                    item in list.getItems())
            {
                if (item.type in excludedItemTags) {
                    continue
                }
                if (maxCheck()) break
                // when processing another feature, check previous ones for matching
                if (item.getOriginalType()=="" ||item.getOriginalType()=="itm_title")
                {
                    // An item with an empty or itm_title original type starts a new group. The
                    // finished group is reported only if one of its items matched, and then the
                    // group is reset.
                    if (obsList.size > 0 && listMatched) {
                        addReport(list, obsList)
                    }
                    obsList.clear()
                    listMatched = false
                }
                // check whether the current group matches
                if (!listMatched){
                    // Once an item in the group matches, later items are not tested but still join
                    // the group, so the whole group is reported.
                    listMatched = searchObj.matches(item)
                }
                obsList.add(item)
            }
            // A list's last group has no following title to close it, so it is reported here.
            if (listMatched) {
                addReport(list, obsList)
            }
            obsList.clear()
        }
        return SearchResult(resultList, resultSize)
    }

    // Check if role is in viewerlist...
    fun hasViewRole (projObj: ProsObj): Boolean {
        // Checks the role stored on the given object, not on this project.
        return (projObj.getStr("user_role") in viewRoles)
    }
    /**
     * Returns true if any RB tag flagged by loadTags is unset on obs, and false when no RB tags
     * are loaded.
     */
    fun matchesObs(obs: ProsItem): Boolean {
        val projLast = rbTagFlags.size -1
        if (projLast==-1) return false // no rb tags defined in current project

        for (rbIndex in 0..projLast) {
            if (isTagMissingAt(rbIndex, obs)) {
                return true
            }
        }
        return false
    }
    /**
     * Returns false for an index outside the loaded flags or for an unflagged tag. Otherwise it
     * returns true when obs reads ?#? under the tag key minus its first character; e.g. key xcolor
     * is read as color.
     */
    fun isTagMissingAt(i: Int, obs: ProsItem): Boolean {
        val projLast = rbTagFlags.size -1
        if (projLast==-1) return false // no rb tags defined in current project

        if (i in 0..projLast) {
            if (!rbTagFlags[i]) return false // dont care about this tag
            val key = tagList!!.names[i].substring(1)
            val obsSaysNotOk = obs.getStr(key)=="?#?"
            return obsSaysNotOk
        } else {
            return false // given index is out of range
        }
    }

    // label part of the CH tag's value
    fun getChTagLabel(i: Int): String {
        // Requires loadTags to have run, since chTagList is asserted non-null. A value like Roof;1
        // returns Roof; a value with no ; or one starting with ; is logged and returned whole.
        val key = chTagList!!.names[i]
        val attr = getStr(key)
        if (attr.indexOf(";") > 0) {
            val celv=getStr(key).split(";")
            return celv[0]
        }
        AppLogger.warn("Invalid CH tag " + i + " value " + attr)
        return attr
    }
    /**
     * Returns the live inner list, or null with a warning for an index outside the loaded tags.
     */
    fun getRbTagLabels(i: Int) : ArrayList<String>? {
        if (i < 0 || i >= rbTagLabels.size) {
            AppLogger.warn ("RB tag index OOR "+i)
            return null
        }
        return rbTagLabels[i]
    }

    // label part of the TXT tag's value
    fun getTxtTagLabel(i: Int): String {
        // Applies the same rule as getChTagLabel to the TXT tag keys.
        val attr = getStr(txtTagList!!.names[i])
        if (attr.indexOf(";") > 0) {
            val celv=getStr(txtTagList!!.names[i]).split(";")
            return celv[0]
        }
        AppLogger.warn("Invalid TXT tag " + i + " value " + attr)
        return attr
    }

    // Check if user is permitted to a specific action or permission
    // useTxt, if given, is checked against the current user and named in the log
    fun hasPermissionTo(what : String, context: Context? = null, useTxt: ProsObj? = null): Boolean {

        // Unknown action names yield false. Branches with the created_by test also allow the user
        // recorded as creator of useTxt, even without a managing role.
        val result = when (what) {
            "createObj" -> (getRole() in createRoles)
            "showProject" -> (getRole() in viewRoles)
            "delProject" -> (getRole() == "role_admin")
            "editProject" -> (getRole() in manageRoles)
            "editMarker" -> (getRole() in editRoles)
            "editReportSettings" -> (getRole() in manageRoles) || useTxt?.getStr("created_by") ==
                           UserSettings.getCurrentUser()
            "reorderItems" -> (getRole() in manageRoles) || useTxt?.getStr("created_by") ==
                    UserSettings.getCurrentUser()
            "addProject" -> (getRole() == "role_admin")
            "editAllMarkers" -> (getRole() in manageRoles) || useTxt?.getStr("created_by") ==
                    UserSettings.getCurrentUser()
            "manageObj" -> (getRole() in manageRoles) || useTxt?.getStr("created_by") ==
                    UserSettings.getCurrentUser()
            "showAdmin" -> getRole() == "role_admin"
            "moveProject" -> (getRole() in manageRoles)
            "clearChangeHistory" -> (getRole() in manageRoles)
            "makeRepairWeb" -> (getRole() in createRoles)

            else -> false
        }

        // show and log the missing permission if a context was supplied
        if (!result && context != null) {
            // The toast and log happen only when permission is denied and a context was given; the
            // boolean is returned either way.
            Toast.makeText(context, R.string.no_permission, Toast.LENGTH_SHORT).show()
            // for what object did we miss the permission?
            if (useTxt == null) AppLogger.debug("Not permitted to $what")
            else AppLogger.debug("Not permitted to $what for $useTxt")
        }
        // permitted OR not
        return result
    }
}
