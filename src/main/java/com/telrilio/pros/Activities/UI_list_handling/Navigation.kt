package com.telrilio.pros.Activities.UI_list_handling

import app.sync.ItemList
import app.sync.ProjectSearch
import app.sync.ProsObj
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.pros.sanelin.ProsApplication

/**
 * Where the main screen is: the kind of list, the project and the list opened, a filter, the
 * reorder mode and an action waiting to be completed.
 */
class Navigation {
    /** An action to complete later, such as "reorderItems" on a list. */
    data class Action(val name: String, val arg: Any?, val target: ProsObj?)

    private var reorderMode = false
    private var pendingAction: Action? = null
    private var listObj: ItemList? = null

    fun setListObj(list: ItemList?) {
        listObj = list
    }

    fun getListKind(): ListKind = MainActivity.listKind

    fun getProject(): ProjectSearch? = ProsApplication.sharedManager.currentProject

    fun getListObj(): ItemList? = listObj

    fun isFilterActive(): Boolean = MainActivity.mMainActivity?.searchText?.isNotEmpty() ?: false

    fun setReorderMode(on: Boolean) {
        reorderMode = on
    }

    fun isReorderMode() = reorderMode

    fun createAction(name: String, arg: Any?, target: ProsObj?) = Action(name, arg, target)

    fun setPendingAction(action: Action?) {
        pendingAction = action
    }

    fun getPendingAction() = pendingAction
}
