/*
 * Wraps a list DB object and builds its view of project items. getItems nests each child under its
 * parent item, flattens them back in parent-then-children order, and renumbers sort_order so that
 * neighbours are at least 100 apart. prepareSearch turns the list's search text, expiry flag and
 * tag settings into filters, and matches then applies those filters to one item.
 */
package app.sync

import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.SqliteDBHelper
import java.util.Locale

class ItemList(sqlite: SqliteDBHelper, report: SqliteDBHelper.DBobj) :
    ProsObj(sqlite, report) {
    private var filterByExpiration = false
    /**
     * Checkbox tags: an item must equal every one of them.
     */
    private val cbTags: MutableList<Tag> = ArrayList()
    /**
     * Radio groups: each inner list is one group, and an item must equal at least one tag in every
     * group.
     */
    private val rbTags: MutableList<List<Tag>> = ArrayList()
    /**
     * The sentinel "?#?" means no text search is set.
     */
    private var searchText = "?#?"
    override fun toJson(): String {
        super.toJson()
        jsonLast()
        return jsonString
    }

    data class Tag(val key: String, val value: String)

    /** The number of new items in the list, as counted by the latest refresh. */
    fun count(): Int = newCount

    fun refresh() {
        // Sums the counts of objects with attribute new = Y that belong to this list's id.
        newCount = sqlite.getObjectsCountWithAttributeValue("new", "Y").filter { it.listId == id }.sumOf { it.count }
    }

    private fun addCbTag(s: String) {
        val key = s.substring(1)
        // The key drops the first character of the attribute name. ";Y;Y" is tested first, so a
        // string holding both patterns gives "Y", and a string holding neither adds no tag.
        if (getStr(s).contains(";Y;Y")) {
            cbTags.add(Tag(key, "Y"))
        } else if (getStr(s).contains(";Y;n")) {
            cbTags.add(Tag(key, "n"))
        }
    }

    private fun addRbTags(s: String) {
        val tags = getStr(s)
        val spl = tags.split(";;") // 1st element isn't a tag
        val newTagList: MutableList<Tag> = ArrayList()
        var cnt = 0
        var skipElem = true
        for (item in spl) {
            if (skipElem) {
                skipElem = false
                continue
            }
            // The tag value is the element's index after the skipped first element. For example,
            // "a;;b;Y;;c" splits into a, b;Y and c, and this adds a tag with value "0".
            if (item.contains(";Y"))
                newTagList.add(Tag(s.substring(1), cnt.toString()))
            cnt++
        }
        if (newTagList.isNotEmpty())
            rbTags.add(newTagList)
    }

    fun matches(item: ProsItem): Boolean {
        // A set search text overrides every other filter and is checked for items of any type.
        if (searchText != "?#?") {
            return item.text.uppercase(Locale.getDefault()).contains(searchText)
        }

        if (item.type != "itm_obs")
            return false // sub-items processed by parent items

        if (filterByExpiration) {
            if (!item.isExpired()) return false
        }
        // Compared as exact strings against the item's attribute.
        for (t in cbTags) {
            if (t.value != item.getStr(t.key))
                return false
        }

        if (rbTags.isEmpty()) return true


        for (t in rbTags) {
            var match = false
            for (tag in t) {
                if (tag.value == item.getStr(tag.key)) {
                    match = true
                    break
                }
            }
            if (!match) return false
        }
        return true
    }

    /**
     * Get list of ProsItem with subtasks/observations.
     * Fixing sort_order for all items
     * @param filter - filter passed to the project items query
     */
    fun getItems(filter: String = ""): ArrayList<ProsItem> {
        val parents = ArrayList<ProsItem>()
        val filtered = sqlite.getProjectItems(id, textFilter = filter)
        val children = ArrayList<ProsItem>()

        // Split items into parents and children
        filtered.forEach {
            val parentObj = ProsItem(sqlite, it)
            val subType = parentObj.getOriginalType()
            // Titles and observations are always top-level. Any other item becomes a child only
            // when parent_obs names an object in the same result whose type starts with "itm".
            if (subType == "itm_title" || subType == "itm_obs")
                parents.add(parentObj)
            else if (parentObj.getLong("parent_obs", 0) > 0) {
                // child only if its parent is an item in the list
                var userDef = true
                for (i in filtered) {
                    if (i.objectId == parentObj.getLong("parent_obs", 0)
                        && i.type.startsWith("itm")
                    ) {
                        userDef = false
                        break
                    }
                }
                if (userDef) parents.add(parentObj)
                else
                    children.add(parentObj)
            } else
                parents.add(parentObj)
        }
        for (subObj in children) {
            val strParent = subObj.getStr("parent_obs")
            var parentFound = false
            for (p in parents) {
                if (strParent == p.id.toString()) {
                    p.obsObjList.add(subObj)
                    parentFound = true
                    break
                }
            }
            // A child whose parent is not among the top-level items is logged and left out of the
            // result.
            if (!parentFound)
                AppLogger.error("Parent OBS ${strParent} not found for ${subObj} - filter out")
        }

        val listAll = ArrayList<ProsItem>()
        var minSortOrder = 0L

        // minSortOrder holds the previous item's order. An item less than 100 above it moves to
        // exactly previous + 100 and is saved, so orders 50, 120, 500 become 100, 200, 500.
        fun fixAndAdd(p: ProsObj) {
            val diff = p.obj.sortOrder - minSortOrder
            if (diff < 100) { // keep a gap of at least 100 between items
                p.obj.sortOrder = minSortOrder + 100
                p.update()
            }
            minSortOrder = p.obj.sortOrder
        }

        parents.forEach {
            listAll.add(it)
            fixAndAdd(it)
            it.obsObjList.forEach { obs ->
                fixAndAdd(obs)
                listAll.add(obs as ProsItem)
                // parent_obs is rewritten when its text differs from the parent's id.
                if (obs.getStr("parent_obs") != it.id.toString())
                    obs.putAttr("parent_obs", it.id)
            }
            // After flattening, the parent's obsObjList is emptied.
            it.obsObjList.clear()
        }
        return listAll
    }

    /**
     * Must run before matches takes the filters into account. A tag attribute of this list is used
     * only if the project's attribute names of the same kind include it, and the !! throws when
     * the project has none.
     */
    fun prepareSearch(project: ProjectSearch) {

        filterByExpiration = getStr("expire_flt") == "Y"
        searchText = getStr("search_txt").uppercase(Locale.getDefault())

        val projectCbAtt = project.getAttrIndexList("stag_ch")
        val taskCbAtt = this.getAttrIndexList("stag_ch")
        taskCbAtt?.names?.forEach {
            if (projectCbAtt.names?.contains(it)!!)
                addCbTag(it)
        }

        val projectRbAtt = project.getAttrIndexList("stag")
        val taskRbAtt = this.getAttrIndexList("stag")
        taskRbAtt?.names?.forEach {
            if (projectRbAtt.names?.contains(it)!!)
                addRbTags(it)
        }
    }
}
