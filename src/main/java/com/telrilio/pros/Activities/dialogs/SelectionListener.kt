package com.telrilio.pros.Activities.dialogs

import android.support.annotation.StringRes
import android.support.v7.widget.RecyclerView
import android.widget.Toast
import app.sync.ProsItem
import app.sync.ProsManager
import app.sync.ProsObj
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.Activities.UI_list_handling.Navigation
import com.telrilio.pros.pros.sanelin.ProsApplication
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import org.jetbrains.anko.alert

/**
 * The handler of the list the main screen shows: it fills the rows (the shared mList) and answers
 * what the user does with them. The adapter reports clicks, long clicks, moves, swipes and the row
 * menu's seven actions; sync and file notifications come through onItemNotify and onItemRefreshed.
 */
abstract class SelectionListener(ma: MainActivity) {
    val mMainActivity: MainActivity = ma
    val mainActivity: MainActivity get() = mMainActivity
    fun activity() = mMainActivity
    fun mainActivity() = mMainActivity

    val manager: ProsManager get() = ProsApplication.sharedManager
    fun manager() = manager
    fun navigation(): Navigation = MainActivity.navState

    /** The rows shown, and the objects that the link and move actions wait with. */
    class Selection {
        val items: ArrayList<ProsObj> get() = mList
        var linkSource: ProsObj? = null
        var pendingTarget: ProsObj? = null
    }

    val selection = Selection()
    val items: ArrayList<ProsObj> get() = mList

    /** The row list as the adapter sees it. */
    class RowList {
        fun getItems(): ArrayList<ProsObj> = mList
        fun setItemList(list: List<ProsObj>?) {
            mList.clear()
            if (list != null) mList.addAll(list)
        }
    }

    companion object {
        val mList = ArrayList<ProsObj>()
        val obsPicts = RowList()
        fun getValues(): ArrayList<ProsObj> = mList
    }

    // ------------------------------------------------------------------ the handlers' hooks

    /** Fills the rows; returns the position to scroll to, or -1. */
    open fun refreshList(why: String): Int = -1

    open fun onObjClicked(obj: ProsObj) {}

    /** A long click: true starts a drag. */
    open fun onObjLongClicked(obj: ProsObj): Boolean = false

    open fun onObjMoved(obj: ProsObj, from: Int, to: Int) = moveItem(obj, to)

    open fun onObjSwiped(obj: ProsObj) = onRemove(obj, true)

    /** A sync notification of an object: a row already shown is updated, another is attached. */
    open fun onItemNotify(obj: ProsObj, pos: Int) = onItemChanged(obj)

    open fun onItemUpdated(obj: ProsObj) = updateItem(obj)
    open fun onItemAttached(obj: ProsObj) {}
    open fun onItemRefreshed(obj: ProsObj) = updateItem(obj)
    open fun onItemFocused(obj: ProsObj) {}
    open fun onItemCleared(obj: ProsObj) {}
    open fun onDataReset() {}
    open fun updateLoadStatus2(why: String) {}
    open fun onEdit(obj: ProsObj) = mainActivity.editObject(obj)
    open fun onAddRow(obj: ProsObj) = mainActivity.insertAfter(obj)

    /** Removes the object; without the rights the removal is reverted. */
    open fun onRemove(obj: ProsObj, confirm: Boolean) {
        if (!manager.checkAccess("manageObj", null, obj)) {
            mainActivity.alert(mainActivity.getString(R.string.no_permission), null, DeleteDialogConfig(this)).show()
            return
        }
        obj.delete()
        obj.update()
        mainActivity.lastDeleted = obj
        val pos = indexOfId(obj.id)
        if (pos >= 0) {
            mList.removeAt(pos)
            adapter()?.notifyItemRemoved(pos)
        }
        showMessage("Poistettu: ${obj.getTitle()}")
    }

    /** The row menu: add after, copy, edit, info, move, remove, share. */
    fun onActionAdd(obj: ProsObj) = onAddRow(obj)
    fun onActionCopy(obj: ProsObj) = mainActivity.copyObject(obj)
    fun onActionEdit(obj: ProsObj) = onEdit(obj)
    fun onActionInfo(obj: ProsObj) = mainActivity.showHistory(obj)
    fun onActionMove(obj: ProsObj) = mainActivity.startMove(obj)
    fun onActionRemove(obj: ProsObj) = onRemove(obj, true)
    fun onActionShare(obj: ProsObj) = mainActivity.shareObject(obj)

    /** A row may be dragged by its handle when the handler lets a drag start. */
    fun canSelect(obj: ProsObj): Boolean = onObjLongClicked(obj)

    fun canDrag(): Boolean = manager.checkAccess("reorderItems", null, navigation().getListObj())

    /** A tapped picture of a row, by its id, or the picture itself. */
    fun onSelect(id: Long) = mainActivity.openObject(id)

    fun onObjectSelected(obj: ProsObj) = mainActivity.openObject(obj.id)

    /**
     * Moves the list waiting in selection.pendingTarget to the target project, with its items,
     * and opens the target.
     */
    fun completeMove(target: ProsObj, withItems: Boolean, openTarget: Boolean) {
        val list = selection.pendingTarget ?: return
        selection.pendingTarget = null
        for (o in listOf(list.obj) + if (withItems) manager.dbHelper.getProjectItems(list.id) else listOf()) {
            manager.dbHelper.moveToProject(o.objectId, target.id)
            o.projectId = target.id
            ProsObj(manager.dbHelper, o).update()
        }
        if (openTarget) mainActivity.openItem(target, false)
    }

    /** Puts back the row that a refused removal took away. */
    fun revertDelete() {
        refreshList("revertDelete")
        mainActivity.refreshList()
    }

    // ------------------------------------------------------------------ row helpers

    fun positionOf(id: Long): Int = mList.indexOfFirst { it.id == id }
    fun indexOfId(id: Long) = positionOf(id)
    fun findPosition(id: Long) = positionOf(id)
    fun findItemPosition(id: Long) = positionOf(id)

    fun adapter(): RecyclerView.Adapter<*>? = mainActivity.findViewById<RecyclerView>(R.id.recyclerView)?.adapter

    fun showMessage(msg: String) = Toast.makeText(mainActivity, msg, Toast.LENGTH_LONG).show()

    fun showToast(@StringRes id: Int) = Toast.makeText(mainActivity, id, Toast.LENGTH_SHORT).show()

    /** Redraws the object's row with the object read again. */
    fun updateItem(obj: ProsObj) {
        val pos = indexOfId(obj.id)
        if (pos < 0) return
        obj.refreshAttr()
        mList[pos] = obj
        adapter()?.notifyItemChanged(pos)
    }

    fun onItemChanged(obj: ProsObj) = if (indexOfId(obj.id) >= 0) onItemUpdated(obj) else onItemAttached(obj)

    /** Gives a moved row a sort order between its new neighbours. */
    fun moveItem(obj: ProsObj, pos: Int, save: Boolean = true) {
        val prev = if (pos > 0) mList[pos - 1].obj.sortOrder else 0L
        val next = if (pos + 1 < mList.size) mList[pos + 1].obj.sortOrder else prev + 200000L
        obj.obj.sortOrder = (prev + next) / 2
        AppLogger.debug("Moved $obj to $pos, sort order ${obj.obj.sortOrder}")
        if (save) obj.update()
    }

    /** The dragged row is where it was dropped; its parent is the one above it. */
    fun selectItem(obj: ProsObj, pos: Int) {
        moveItem(obj, pos)
        onItemFocused(obj)
    }

    /** Reads the rows again; the new object is then shown, at the end with selectLast. */
    fun markRefresh(obj: ProsObj, selectLast: Boolean) {
        refreshList("markRefresh $obj")
        mainActivity.refreshList()
        if (selectLast) mainActivity.findViewById<RecyclerView>(R.id.recyclerView)?.scrollToPosition(mList.size - 1)
    }
}
