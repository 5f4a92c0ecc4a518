/*
 * Fills the shared row list for the main screen in one of two modes. With no list open, it shows
 * the project's report lists and optionally an add row. With a list open, it shows that list's
 * items, nested under their parent observations. Clicks, long clicks and newly created items lead
 * back to refreshList.
 */
package com.telrilio.pros.Activities.dialogs

import android.support.v7.widget.RecyclerView
import app.sync.ProsItem
import app.sync.ProsObj
import app.sync.createRefItem
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.Activities.UI_list_handling.ListKind
import com.telrilio.pros.sanelin.R
import kotlin.jvm.internal.Ref

/**
 * The lists (reports) of the opened project, and the observations and items of the opened list.
 */
class ObsListHandler(ma: MainActivity) : SelectionListener(ma) {
    private var childCount = 0

    fun setChildCount(count: Int) {
        childCount = count
    }

    fun getChildCount() = childCount

    /** Scrolls to the object's row. */
    fun updateTopPosition(obj: ProsObj) {
        mainActivity.findViewById<RecyclerView>(R.id.recyclerView)?.scrollToPosition(maxOf(0, indexOfId(obj.id)))
    }

    override fun refreshList(why: String): Int {
        // Without a current project the rows are left as they are.
        val project = manager.currentProject ?: return -1
        project.ensureTagsLoaded()
        val list = navigation().getListObj()
        mList.clear()
        if (list == null) {
            // Only objects of type "lst" or "lst_proj_pict" become rows, and each is read again
            // first.
            for (l in manager.getAllLists()) if (l.type == "lst" || l.type == "lst_proj_pict") {
                l.refresh()
                mList.add(l)
            }
            if (project.hasPermissionTo("createObj")) mList.add(createRefItem(manager, "+ Lisää raportti"))
            mainActivity.setTitles(project.text, "Raportit")
            mainActivity.setList(ListKind.eLists, this)
            return -1
        }
        val all = list.getItems(mainActivity.searchText)
        // An item goes under its owner only if the owner is in this same result and is a parent
        // item; otherwise it stays a top-level row. For example, [A, B→A, C→absent] gives the rows
        // [A, C] with B inside A.
        for (item in all) {
            val parent = item.getLong("parent_obs", 0)
            val owner = all.firstOrNull { it.id == parent && it.isParentItem() }
            if (owner == null) mList.add(item)
            else {
                owner.obsObjList.add(item)
                if (item.isOriginalPicture()) owner.obsPicts.add(item)
            }
        }
        // Counts the nested items: in that example, 3 − 2 = 1.
        childCount = all.size - mList.size
        mainActivity.setTitles(project.text, list.text)
        mainActivity.setList(ListKind.eObs, this)
        return -1
    }

    override fun onObjClicked(obj: ProsObj) {
        when {
            obj.id == -10000001L -> mainActivity.newReport()
            obj.type.startsWith("lst") -> mainActivity.openItem(obj, false)
            obj.type == "new_itm" -> {}
            obj.isObservation() -> {
                // Tapping an observation toggles it between compact and expanded, and redraws only
                // its row.
                obj.obsExpanded = !obj.obsExpanded
                adapter()?.notifyItemChanged(indexOfId(obj.id))
            }
            else -> onEdit(obj)
        }
    }

    /**
     * A drag starts only for "itm" types and only when the open list allows reordering.
     */
    override fun onObjLongClicked(obj: ProsObj): Boolean = obj.type.startsWith("itm") && canDrag()

    /** An object of the open list or project that the sync brought: the rows are read again. */
    override fun onItemAttached(obj: ProsObj) = markRefresh(obj, false)

    /**
     * A new item made in the editor: the first save of an empty item adds its row.
     */
    fun itemCreated(item: ProsItem, previousText: String) {
        // InsertItemTask takes its item and empty flag wrapped in Ref holders.
        val ref = Ref.ObjectRef<ProsObj?>()
        ref.element = item
        val empty = Ref.BooleanRef()
        empty.element = previousText.isEmpty()
        // The task is invoked right away, before the rows are rebuilt and scrolled to the new
        // item.
        InsertItemTask(this, ref, empty, item.text)()
        refreshList("itemCreated")
        mainActivity.refreshList()
        updateTopPosition(item)
    }
}
