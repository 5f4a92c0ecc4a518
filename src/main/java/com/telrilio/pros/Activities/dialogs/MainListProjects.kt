/*
 * Builds the project list shown in the main activity from the manager's search result, groups
 * projects under main-project rows by main project name, and handles clicks that expand, collapse,
 * link, open or create projects. refreshList rebuilds mainProjects and selection.items from
 * scratch and hands the list to mainActivity.setList. onObjClicked then edits selection.items in
 * place and notifies the RecyclerView adapter position by position, so the items and the adapter
 * must stay in step. The companion fields live in the class, not the instance, so projectExpanded
 * outlasts any one listener and is reapplied on the next rebuild. Permission checks gate the
 * creation and removal of projects.
 */
package com.telrilio.pros.Activities.dialogs

import android.support.v7.widget.RecyclerView
import android.widget.Toast
import app.sync.NoteItem
import app.sync.ProjectSearch
import app.sync.ProsObj
import app.sync.RefItem
import app.sync.createRefItem
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.Activities.MasterMenu
import com.telrilio.pros.Activities.UI_list_handling.ListKind
import com.telrilio.pros.Activities.UserSettings
import com.telrilio.pros.pros.sanelin.ViewIds
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import org.jetbrains.anko.alert

class MainListProjects(ma: MainActivity) : SelectionListener(ma) {
    /**
     * Set only in notifyPermissionsForSelectedProject, so refreshList shows the no-access alert at
     * most once for each instance.
     */
    private var notifiedNoAccessToProjects = false
    private var lastTimePromptedToSynch : Long = 0
    /**
     * Period in milliseconds, compared in refreshList against the time elapsed since
     * lastTimePromptedToSynch.
     */
    private val timeToSynchPromptPeriodMs = 30000

    companion object {
        private var displayMode = LoadState.normal
        /**
         * Set when a main-project row is toggled in onObjClicked; refreshList copies it into
         * pinned on the group holding the current project, so that group keeps its expanded state
         * across rebuilds.
         */
        private var projectExpanded = false
    }

    /**
     * Requires a current project, since the !! throws otherwise. Roles other than the two listed
     * give an empty message, and then nothing is shown.
     */
    private fun showRoleMessage() {
        val project = manager.currentProject!!
        val role = project.getRole()
        val msg = when(role) {
            "role_reader" ->
                "Käyttöoikeutesi projektissa sallii tietojen katselun\nEt voi muokata tai lisätä tietoa."
            "role_repair" ->
                "Käyttöoikeutesi projektissa sallii tietojen lisäämisen ja tilamuutokset rajoituksin.\nEt voi muokata toisten lisäämiä tietoja."

            else -> ""
        }
        if (msg.isNotEmpty())
            showMessage("Huom! \n" + msg)
    }

    override fun onObjMoved(obj: ProsObj, oldPosition: Int, newPosition: Int) {
        // Only a drop before the last item is applied as a move. With 5 items, newPosition 3 calls
        // moveItem, while newPosition 4 rebuilds the whole list.
        if (newPosition < selection.items.size - 1)
            moveItem(obj, newPosition, false)
        else
            refreshList("Internal onMoved")
    }

    /**
     * Returns the position of the current project in the rebuilt list, or -1 when there is no
     * current project.
     */
    override fun refreshList(why: String): Int {
        if (selection.linkSource != null) {
            selection.linkSource = null
            showMessage("Linkittäminen peruttu\nEi voi liittää raporttiin toisesta projektista")
        }
        mainProjects.clear()
        selection.items.clear()
        val searchRes = manager.getSearchResult(mainActivity, mainActivity.searchText)
        // Main projects each hold a list of their child projects.
        for (project in searchRes) {
            // Groups are found by a case-insensitive name match in getMainProject; the first
            // project with a new main name creates its group.
            var mainProj = getMainProject(project)
            if (mainProj == null) {
                mainProj = manager.createMainProject(project)
                mainProjects.add(mainProj)
            }
            mainProj.children.add(project)
            // A group is marked when any of its children grants addProject; only marked groups get
            // the add-project row when expanded.
            if (project.hasPermissionTo("addProject"))
                mainProj.marked = true
            val current = manager.currentProject
            if (current != null && current.id == project.id)
                mainProj.pinned = projectExpanded
        }
        val searchUpper = mainActivity.searchText.toUpperCase()
        val matches = SearchMatches(this, searchUpper)
        val collector = ItemCollector(matches)
        for (mainProj in mainProjects) {
            // With no search text every group is listed as a single row, and pinned (expanded)
            // groups are also passed to the collector.
            if (searchUpper.isEmpty()) {
                selection.items.add(mainProj)
                if (mainProj.pinned)
                    collector.add(mainProj)
                continue
            }

            var foundChild = false
            val mainNameUpper = mainProj.text.toUpperCase()
            // A group whose own name matches is listed and pinned, and its children are not
            // checked. For example, search "TIE" against group "TIETO" adds only the group row
            // here.
            if (mainNameUpper.indexOf(searchUpper) >= 0) {
                selection.items.add(mainProj)
                mainProj.pinned = true
                collector.add(mainProj)
                continue
            }
            // Otherwise matching children are listed right after their group. For search "AB" and
            // children "XABY", "Q" and "ABC", the items are the group, then XABY, then ABC. A
            // group with no match is left out.
            for (subProj in mainProj.children) {
                // finds objects that contain the search expression
                val subNameUpper = subProj.text.toUpperCase()
                if (subNameUpper.indexOf(searchUpper) >= 0)
                {
                    if (!foundChild) {
                        // Add the main project once, before its first matching child
                        mainProj.pinned = true
                        selection.items.add(mainProj)
                        foundChild = true
                    }
                    selection.items.add(subProj)
                }
            }
            // markExpanded is called only for marked groups that had at least one matching child.
            if (foundChild && mainProj.marked)
                matches.markExpanded(mainProj.id)
        }

        mainActivity.setList(ListKind.eProjects, this)

        mainActivity.setBusy(false, false)

        selection.pendingTarget?.also {
            mainActivity.showTitle("Valitse kohdeprojekti", it)
        }

        // The status text depends on the result: an empty list with no search shows either the
        // access-denied text or the server-check text, and any other case shows the select-project
        // text.
        if (selection.items.size < 1 && mainActivity.searchText.isEmpty()) {
            if (mainActivity.isAccessDenied) {
                mainActivity.statusBar.show("Ei oikeuksia projekteihin")
                if (!notifiedNoAccessToProjects)
                    notifyPermissionsForSelectedProject()
            }
            else
                mainActivity.statusBar.show("Tarkistaa projektit serveriltä")
        }
        else
            mainActivity.statusBar.show("Valitse projekti")
        refreshMainActivityIfProjects()
        if (selection.items.size < 1 && mainActivity.searchText.isEmpty()) {
            showToast(R.string.toast_no_projects)
            if (System.currentTimeMillis() - lastTimePromptedToSynch > timeToSynchPromptPeriodMs) {
                lastTimePromptedToSynch = System.currentTimeMillis()
            }
        }
        mainActivity.refreshMenu()
        val current = manager.currentProject
        current?.also {
            return findPosition(it.id)
        }
        return -1
    }

    /**
     * While MasterMenu is loading, only the default title is set. Otherwise a non-empty load
     * status replaces the title and returns early, and an empty list triggers a rebuild before the
     * default title is set.
     */
    override fun updateLoadStatus2(why: String) {
        if (!MasterMenu.isLoading()) {
            val loadStatus = manager.getLoadStatus(selection.items.isNotEmpty())
            if (loadStatus != "") {
                mainActivity.showTitle(loadStatus, "")
                return
            }
            if (selection.items.isEmpty())
                refreshList("Internal updateLoadStatus()")
        }
        mainActivity.showTitle("Projektit", "")
    }

    /**
     * Linear search over the groups; returns null when the id belongs to no group.
     */
    fun findMainProj(id: Long): NoteItem? {
        for (mProj in mainProjects)
            if (mProj.id == id)
                return mProj
        return null
    }

    override fun onEdit(obj: ProsObj)
    {
        // The cast throws when obj is not a ProjectSearch.
        mainActivity.openProject(obj as ProjectSearch)
    }

    override fun onObjClicked(obj: ProsObj) {
        // Guards closeExpandedProject against re-entry while rows are being removed.
        var closing = false
        fun closeExpandedProject(mProj: NoteItem) {
            if (closing)
                return
            closing = true
            // Each child's position is looked up again before removal, because every removal
            // shifts later indexes; each removal is notified separately. A child that is not found
            // is logged rather than thrown.
            for (subProj in mProj.children) {
                val pos = findPosition(subProj.id)
                if (pos in 0 until selection.items.size) {
                    selection.items.removeAt(pos)
                    val view = mainActivity.findViewById<RecyclerView>(ViewIds.recyclerView)
                    view.adapter!!.notifyItemRemoved(pos)
                }
                else
                    AppLogger.error("closeExpandedProj() - index out of bounds $pos ${selection.items.size} for $subProj")

            }
            // If the group is not found, findPosition gives -1 and i becomes 0, so the range check
            // and the marker id decide whether the row after the group is removed.
            val i = findPosition(mProj.id)+1
            if (i >= 0 && i < selection.items.size && selection.items[i].id == -10000001L) {
                selection.items.removeAt(i)
                val view = mainActivity.findViewById<RecyclerView>(ViewIds.recyclerView)
                view.adapter!!.notifyItemRemoved(i)
            }
            closing = false
        }

        // An index outside the list appends instead, but the adapter is still notified with the
        // given i.
        fun insertProjectObj(i: Int, projObj: ProsObj) {
            if (i >= 0 && i < selection.items.size)
                selection.items.add(i, projObj)
            else
                selection.items.add(projObj)
            val view = mainActivity.findViewById<RecyclerView>(ViewIds.recyclerView)
            view.adapter?.notifyItemInserted(i)
        }

        // Children go at i+1, i+2 and so on, directly below the group. A group at 3 with 2
        // children puts them at 4 and 5, and the add row at 6.
        fun addProjectsAndAddButton(mProj: NoteItem, i: Int) {
            var i2 = i + 1
            for (proj in mProj.children) {
                insertProjectObj(i2++, proj)
            }
            if (mProj.marked && mainActivity.searchText.isEmpty()) {
                // Add item to allow adding new projects
                val refItem = createRefItem(manager, "+ Lisää projekti")
                refItem.refId = mProj.id
                insertProjectObj(i2, refItem)
            }
        }

        // refId names the group row. If the current project already belongs to this group, the
        // main list is shown and nothing is created. Otherwise a project is created under the
        // first child that permits addProject. A missing group or a group with no permitted child
        // is only logged.
        fun createNewProjectSelected(obj: ProsObj) {
            val refItem = obj as RefItem
            val pos = findPosition(refItem.refId)
            if (pos >= 0) {
                val mProj = selection.items[pos] as NoteItem
                val current = manager.currentProject
                if (current != null && current.getMainProjectName() == mProj.text) {
                    mainActivity.showMainList()
                    return
                }
                for (proj in mProj.children) {
                    if (proj.hasPermissionTo("addProject")) {
                        manager.createProject(proj.id, mainActivity)
                        mainActivity.showMainList()
                        return
                    }
                }
            }
            AppLogger.error("createNewProjectSelected() failed")
        }

        if (obj.id == -10000001L) {
            // "+ add new project" item when project expanded
            AppLogger.debug("New project obj selected")
            createNewProjectSelected(obj)
            return
        }

        // Toggling happens only when there is no search text; with a search, a click on a group
        // falls through to linking or opening. The group row itself is then notified as changed.
        if (obj.type == "ui_main_prj" && mainActivity.searchText.isEmpty()) {
            val pos = findPosition(obj.id)
            if (pos >= 0) {
                // Toggle expanding the list of projects
                val mProj = findMainProj(obj.id)
                if (mProj != null && mProj.pinned) {
                    mProj.pinned = false
                    projectExpanded = false
                    closeExpandedProject(mProj)
                }
                else if (mProj != null) {
                    mProj.pinned = true
                    projectExpanded = true
                    addProjectsAndAddButton(mProj, pos)
                }
                val view = mainActivity.findViewById<RecyclerView>(ViewIds.recyclerView)
                view.adapter!!.notifyItemChanged(pos)
            }
            return
        }

        // A pending link target takes precedence over opening the object.
        if (selection.pendingTarget != null) {
            // Link the selected object to the pending target
            mainActivity.linkTo(obj)
            return
        }

        if (mainActivity.openItem(obj, false)) {
            showRoleMessage()
            mainActivity.updateView()
        }
    }

    override fun onObjLongClicked(obj : ProsObj) : Boolean {
        // Objects with negative ids return false and show no toast.
        if (obj.id < 0)
            return false
        val toast = Toast.makeText(mainActivity,
                R.string.toast_start_drag, Toast.LENGTH_SHORT)
        toast.show()
        return true
    }

    override fun onRemove(obj: ProsObj, confirm: Boolean) {
        // The cast throws for non-project objects, and the permission check runs before the base
        // removal.
        val proj = obj as ProjectSearch
        if (!proj.hasPermissionTo("delProject", mainActivity, proj)) {
            showMessage("Ei oikeuksia toimintoon")
            return
        }
        super.onRemove(obj, confirm)
    }

    private fun refreshMainActivityIfProjects() {
        // Skips the refresh unless the project list is the active list kind.
        if (MainActivity.listKind != ListKind.eProjects)
            return
        mainActivity.refreshProjects()
    }

    override fun onItemNotify(obj: ProsObj, pos: Int) {
        // Reacts only to "prj" objects, only when there is no search, and only when the current
        // project has a view role for obj.
        val isProject = obj.type == "prj"
        if (!isProject) {
            AppLogger.debug("UI notif - not a project $obj")
            return
        }

        if (mainActivity.searchText.isNotEmpty()) {
            // Search in progress
            return
        }
        val current = manager.currentProject

        if (current != null) {
            if (current.hasViewRole(obj))
                updateLoadStatus2("internal checkToAdd")
        }
    }

    /**
     * Compares upper-cased names and returns the first group that matches, or null.
     */
    fun getMainProject(proj: ProjectSearch): NoteItem? {
        for (mProj in mainProjects) {
            if (mProj.text.toUpperCase() == proj.getMainProjectName().toUpperCase()) {
                return mProj
            }
        }
        return null
    }

    /**
     * Groups rebuilt by refreshList, in the order their first project appears in the search
     * result.
     */
    private var mainProjects = ArrayList<NoteItem>()

    private fun notifyPermissionsForSelectedProject() {
        // Set before the alert is built, so a later refreshList does not show it again.
        notifiedNoAccessToProjects = true
        mainActivity.alert("Sähköpostiosoitteelle "
                + UserSettings.getEmail() + " ei ole määritelty oikeuksia projekteihin.", null) {
                positiveButton(android.R.string.ok) {}
            }
            .show()
    }
}
