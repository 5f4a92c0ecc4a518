/*
 * Drives the reordering view for the items of the active list, which are held in the shared
 * obsPicts list. refreshList refills obsPicts from the list object unless a filter is active, sets
 * titles and menus, switches to the items kind and queues a "reorderItems" pending action. A long
 * click on an observation records it and its start index. moveDraggedItem later compares that
 * index with the item's current index, lifts the following run of items that RearrangeFilter
 * accepts, gives them new sortOrder values between the drop neighbours and reinserts them,
 * notifying the RecyclerView adapter at each step. onObjMoved points "parent_obs" at the nearest
 * observation above the drop index.
 */
package com.telrilio.pros.Activities.dialogs

import android.support.v7.widget.RecyclerView
import android.widget.Toast
import app.sync.ProsObj
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.Activities.UI_list_handling.ListKind
import com.telrilio.pros.pros.sanelin.ViewIds
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger

class ObservationReorder(ma: MainActivity) : SelectionListener(ma) {

    /**
     * Set together with dragStartPos by onObjLongClicked; both are cleared once a move completes,
     * and a dragStartPos of -1 means no drag is pending.
     */
    private var draggedItem: ProsObj? = null
    private var dragStartPos = -1

    /**
     * refreshList calls this before setListKind, so it only redraws when the items kind was
     * already showing.
     */
    private fun refreshItemsTab() {
        if (MainActivity.navState.getListKind() != ListKind.eItems) return
        mainActivity().refreshView()
    }

    override fun onObjMoved(obj: ProsObj, srcPos: Int, dstPos: Int) {
        selectItem(obj, dstPos)
        // Parent items keep their links; only child items get their "parent_obs" checked against
        // their new position.
        if (obj.isParentItem()) return  // filter parent items

        // test if parent link needs to be fixed
        fixParentLink(obj, dstPos)
    }

    /**
     * Scans upward from dstPos - 1 to index 1, so index 0 is never inspected. The first "itm_obs"
     * found becomes the parent, for example a drop at 4 with an observation at 2 links to that
     * observation. Reaching an "itm_title" first, or running out of indexes, drops the attribute
     * instead.
     */
    fun fixParentLink(obj: ProsObj, dstPos: Int) {
        // if obj had obsParent and it is still the same one then just return
        for (pos in dstPos - 1 downTo 1) {
            if (obsPicts.getItems()[pos].type == "itm_obs") {
                val obsPar = obsPicts.getItems()[pos].id.toString()
                if (obj.getStr("parent_obs") == obsPar) AppLogger.debug("OBS same parent $obsPar")
                else {
                    AppLogger.debug("OBS new parent for $obj after move ${obsPicts.getItems()[pos]}")
                    obj.putAttr("parent_obs", obsPicts.getItems()[pos].id)
                    obj.update()
                }
                // The object is only written back when the parent changed.
                return
            }
            // top item reached without finding parent OBS
            if (obsPicts.getItems()[pos].type == "itm_title") break
        }

        AppLogger.debug("OBS removed parent for $obj")
        obj.deleteAttribute("parent_obs")
        obj.update()
    }

    override fun onItemUpdated(obj: ProsObj) {
        updateItem(obj)
    }

    override fun onItemAttached(obj: ProsObj) {
        val selectLast = true
        markRefresh(obj, selectLast)
    }

    override fun onDataReset() {
        obsPicts.setItemList(null)
    }

    override fun onItemRefreshed(obj: ProsObj) {
        // Only picture lists of type "lst_proj_pict" react to refreshes.
        if ((navigation().getListObj()!!).getStr("obj_type") == "lst_proj_pict")
            markRefresh(obj, false)
    }

    /**
     * Returns true for any item once dragging is allowed, and the toast appears either way; a
     * non-observation only clears the drag state, so moveDraggedItem then does nothing.
     */
    override fun onObjLongClicked(obj: ProsObj): Boolean {
        if (!canDrag()) return false
        if (obj.isObservation()) {
            draggedItem = obj
            dragStartPos = findItemPosition(draggedItem!!.id)
        } else {
            dragStartPos = -1
            draggedItem = null
        }
        val toast = Toast.makeText(mainActivity(), R.string.toast_start_drag, Toast.LENGTH_SHORT)
        toast.show()
        return true
    }

    override fun refreshList(why: String): Int {
        val proj = navigation().getProject()!!
        val projName = proj.text

        // While a filter is active the current obsPicts contents are kept as they are.
        if (!MainActivity.navState.isFilterActive()) {
            val items = navigation().getListObj()!!.getItems(mainActivity().searchText)
            obsPicts.getItems().clear()
            items.forEach { obsPicts.getItems().add(it) }
        }

        var handled = false
        if (navigation().getListObj() != null
            && navigation().getListObj()!!.getStr("obj_type") == "lst_proj_pict") {
            mainActivity().setTitles(projName, "Sijaintikuvat")
            mainActivity().getTitleBar().setTitle("Valitse kuva")
            mainActivity().setMenuState(true, true)
            handled = true
        }
        if (!handled) {
            val lstName = navigation().getListObj()!!.text
            mainActivity().setTitles(projName, lstName)
            mainActivity().getTitleBar().setTitle("Tietokenttien järjestely")
            MainActivity.navState.setReorderMode(true)
            mainActivity().setMenuState(false, false)
        }

        refreshItemsTab()    // ekaksi pohjaksi taulukko reorderia varten

        if (obsPicts.getItems().size < 1 && mainActivity().searchText.length == 0) {
            if ((navigation().getListObj()!!).type == "lst_proj_pict") showToast(R.string.toast_no_loc_pictures)
            else showToast(R.string.toast_no_itms)
        }

        mainActivity().setListKind(ListKind.eItems, this)

        MainActivity.navState.setPendingAction(navigation().createAction("reorderItems", null, navigation().getListObj()))

        // Always returns -1.
        return -1
    }

//    UI notifications

    /** UI notifications about items refreshed or created */
    override fun onItemNotify(obj: ProsObj, handle: Int) {
        // Notifications are ignored without an active project, for other projects, for non-"itm"
        // types and for items whose listId differs from the active list.
        val proj = navigation().getProject() ?: return
        val pid = obj.obj.projectId
        if (pid != proj.id) {
            AppLogger.debug("UI notif - not in active project $obj")
            return
        }
        if (!obj.type.startsWith("itm")) {
            AppLogger.debug("UI notif - not an item $obj")
            return
        }
        val list = navigation().getListObj()
        if (list != null) {
            val idx = obj.obj.listId
            if (idx == list.id) {
                onItemChanged(obj)
                return
            }
        }
        AppLogger.debug("UI notif - not in active list $obj")
    }

    fun moveDraggedItem() {
        if (dragStartPos < 0) return

        val pos = findItemPosition(draggedItem!!.id)
        // A missing item gives an out-of-range index; the drag state is kept in that case.
        if (pos !in 0 until obsPicts.getItems().size) {
            AppLogger.debug("OBSm moved curObsPos out of range $pos")
            return
        }
        if (pos != dragStartPos) {
            AppLogger.debug("OBSm moved $dragStartPos -> ${DebugLabel(pos)}")


            val toMove = ArrayList<ProsObj>()

            val recyclerView: RecyclerView = mainActivity().findViewById<RecyclerView>(
                ViewIds.recyclerView
            )!!
            val adapter = recyclerView.adapter!!
            val nxtPos = pos + 1
            // Example: a start index of 2 and a current index of 5 give nxtPos 6, a forward move,
            // srcPos 2 and a dstPos of 7. A start of 5 and a current index of 2 give nxtPos 3,
            // srcPos 6 and dstPos 3.
            val fwdBack = (nxtPos > dragStartPos)
            val srcPos = if (fwdBack) dragStartPos else dragStartPos + 1
            var dstPos = if (fwdBack) nxtPos + 1 else nxtPos

            if (fwdBack) {
                // skip over non parent items
                for (p in srcPos until obsPicts.getItems().size) {
                    // dstPos drops by one for each item scanned, including the first one
                    // RearrangeFilter rejects.
                    dstPos--
                    if (!RearrangeFilter(obsPicts.getItems()[p])) {
                        if (obsPicts.getItems()[p].id == draggedItem!!.id) {
                            AppLogger.debug("OBSm move fwd no items as moving distance too short")
                            return
                        }
                        break
                    }
                }
            }

            // sort order range around the drop position
            var prevSort = obsPicts.getItems()[pos].obj.sortOrder
            AppLogger.debug("OBSm prevSort:" + DebugLabel(pos))
            val nextSort = if (nxtPos < obsPicts.getItems().size) {
                    AppLogger.debug("OBSm nextSort:" + DebugLabel(nxtPos))
                    obsPicts.getItems()[nxtPos].obj.sortOrder
                } else {
                    AppLogger.debug("OBSm nextSort after list + 60 s")
                    // After the last item the upper bound is 60000 above prevSort.
                    prevSort + 1 * 60000
                }

            while (srcPos < obsPicts.getItems().size) {
                // the item after last moved item is NOT a rearrangeable item
                if (!RearrangeFilter(obsPicts.getItems()[srcPos])) break

                val tmp = obsPicts.getItems()[srcPos]
                AppLogger.debug("OBSm to movelist " + DebugLabel(srcPos))
                toMove.add(tmp)
                // Removing at srcPos shifts the next item into that index, so the loop keeps
                // testing the same index until it reaches an item the filter rejects or the list
                // end.
                obsPicts.getItems().removeAt(srcPos)
                adapter.notifyItemRemoved(srcPos)
            }
            if (toMove.isEmpty()) return

            // update sort time properties
            val step = (nextSort - prevSort) / (toMove.size + 1)
            AppLogger.debug("OBSm src:" + srcPos + ", dst:" + dstPos + ", cnt:" + toMove.size + ", prevSort:" + prevSort + ", nextSort:" + nextSort + ", step:" + step)

            for (itm in toMove) {
                prevSort += step
                itm.obj.sortOrder = prevSort
                itm.update()

                // Incrementing dstPos after each insert keeps the moved items in their original
                // order; past the list end they are appended.
                if (dstPos < obsPicts.getItems().size) {
                    obsPicts.getItems().add(dstPos, itm)
                    adapter.notifyItemInserted(dstPos)
                    AppLogger.debug("OBSm back to list " + DebugLabel(dstPos))
                } else {
                    obsPicts.getItems().add(itm)
                    val p = obsPicts.getItems().size - 1
                    adapter.notifyItemInserted(p)
                    AppLogger.debug("OBSm back to list end " + p)
                }
                dstPos++
            }
        }
        dragStartPos = -1
        draggedItem = null
    }
}
