/*
 * Drives the saved-search list of the current project: it loads matching searches into items,
 * updates the activity's titles and list mode, and opens a chosen search by showing the progress
 * bar and loading it in the background. Free-text searches from the dialog go into one temporary
 * search object whose id is kept in default shared preferences, so later searches reuse it while
 * it still exists. Opening can also come from an intent carrying an id.
 */
package com.telrilio.pros.Activities.dialogs

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.Toast
import app.sync.ItemList
import app.sync.ProjectSearch
import app.sync.ProsObj
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.Activities.UI_list_handling.ListKind
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.SqliteDBHelper
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.editText
import org.jetbrains.anko.padding
import org.jetbrains.anko.verticalLayout

class SearchListHandler (ma : MainActivity) : SelectionListener(ma)
{
    /**
     * Rebuilds items from scratch using the activity's filter text; the add-new entry is appended
     * last and only when the app is not read-only.
     */
    private fun reloadSearches()
    {
        items.clear()
        val searches = manager().findItems(activity().filterText(), "lst_search", true)
        for (i in searches)
        {
            items.add(i)
        }

        if (!MainActivity.isReadOnly())
        {
            val nit = manager().newItem("+ Lisää uusi haku")
            items.add(nit)
        }
    }

    override fun onObjLongClicked(obj: ProsObj): Boolean
    {
        val toast = Toast.makeText(activity(), R.string.toast_start_drag, Toast.LENGTH_SHORT)
        toast.show()
        return true
    }

    override fun onObjMoved(obj: ProsObj, targetPosition: Int, col: Int)
    {
        moveItem(obj, col)
    }

    override fun refreshList(desc: String): Int
    {
        reloadSearches()
        activity().setActionsVisible(false, false)

        activity().setTitles(manager().currentProject!!.text, "Valitse haku")
        activity().infoBar().setText("")
        activity().setListHandler(ListKind.eSearch, this)
        refreshIfActive()

        // The toast appears only when no searches exist and the filter is empty; a filtered empty
        // result shows nothing.
        if (items.size < 1) {
            if(activity().filterText().isEmpty())
            {
                this.showToast(R.string.toast_no_search)
            }
        }

        return -1
    }

    override fun onItemFocused(obj: ProsObj)
    {
        if(obj.type == "lst_search")
            activity().selectSearch(obj.id)
    }

    override fun onItemCleared(obj: ProsObj)
    {
        activity().selectSearch(-1L)
    }

    override fun onObjClicked(obj : ProsObj)
    {
        // A clicked object of type new_report starts a new search stamped with the current time;
        // every other item opens as a search by its id.
        if(obj.type == "new_report")
        {
            AppLogger.debug("New search obj selected")
            val currentTime = System.currentTimeMillis()
            activity().newSearch(currentTime)
        }
        else
        {
            openSearch(obj.id)
        }

    }

    override fun onItemNotify(id : ProsObj, isNotif : Int)
    {
        if(manager().currentProject == null)
            return

        // Guards run in order: no current project, another project, a type other than lst_search,
        // then a type listed by getUsersAndHistoryLists; only an object passing all of them is
        // updated in place.
        if(id.obj.projectId != manager().currentProject!!.id)
        {
            AppLogger.debug("UI notif search - not in active project $id")
            return
        }

        if(id.type != "lst_search")
        {
            AppLogger.debug("UI notif search - not a search list $id")
            return
        }

        if(ProjectSearch.getUsersAndHistoryLists().contains(id.type))
        {
            AppLogger.debug("UI notif search - not a list-2 $id")
            return
        }
        updateItem(id)
    }

    // Refreshes the list only while the search list is shown
    private fun refreshIfActive()
    {
        if(MainActivity.listKind != ListKind.eSearch)
                return

        activity().refreshList()
    }

    fun showSearchDialog()
    {
        activity().alert {
            title = "Hae tekstiä projektista"
            customView {
                verticalLayout {
                    padding = dip(30)
                    val searchTxt = editText()
                    positiveButton("Etsi") {
                        val searchTxtVal = searchTxt.text.toString()
                        runTempSearch(searchTxtVal)
                    }
                }
            }

        }.show()
    }

    private fun runTempSearch(searchTxtVal: String)
    {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity())
        val tmpSearchId : Long = preferences.getLong("tmp_search_id", -1)
        // Reuse needs a positive stored id, an existing object and the lst_search_tmp type; any
        // other case falls through to a new object.
        if(tmpSearchId > 0L)
        {
            val tmpSearchO = manager().dbHelper.getObject(tmpSearchId)

            if(tmpSearchO != null)
            {
                if(tmpSearchO.type == "lst_search_tmp")
                {
                    saveSearch(tmpSearchO, searchTxtVal)
                    return
                }
            }
        }

        //Not found, create a temp search

        val newId = 0L
        val entTime = 0L
        val sesTime = 0L
        val state = "Y"
        // A fresh object starts with id 0 and zero times; saveSearch persists it through update().
        val nsearch = SqliteDBHelper.DBobj(newId, entTime, "lst_search_tmp", "ACT", "Haku-temp", sesTime, 0L, 0L, state)

        saveSearch(nsearch, searchTxtVal)
    }

    private fun saveSearch(nsearch: SqliteDBHelper.DBobj, searchTxtVal: String)
    {
        val searchTmp = ItemList(manager().dbHelper, nsearch)
        searchTmp.putAttr("search_txt", searchTxtVal)
        searchTmp.update() // force
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity())
        val editor = preferences.edit()
        // The id is read after update() and stored so the next dialog search finds this object
        // again.
        editor.putLong("tmp_search_id", searchTmp.id).apply()
        openSearch(searchTmp.id)
    }

    fun openSearch(id : Long)
    {
        // The search is marked active and the progress bar shown before the load task runs in the
        // background.
        activity().setActiveSearch(id)
        activity().progressBar()!!.setVisibility(View.VISIBLE)
        doAsync(task = SearchLoadTask(this, id))
    }

    fun handleIntent(i : Intent?)
    {
        if(i == null)
            return

        // A missing id extra defaults to 0, which is ignored like any non-positive id.
        val id = i.getLongExtra("id", 0)
        if(id <= 0)
            return

        openSearch(id)
    }

}
