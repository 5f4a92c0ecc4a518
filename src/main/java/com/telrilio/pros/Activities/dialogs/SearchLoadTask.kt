package com.telrilio.pros.Activities.dialogs

import android.view.View
import com.telrilio.pros.Activities.UI_list_handling.ListKind
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Finds what the saved search id matches, away from the main thread, and then shows it: each
 * matching list with its matching observations, opened and edited as in the list itself.
 */
class SearchLoadTask(private val handler: SearchListHandler, private val id: Long) : (AnkoAsyncContext<SearchListHandler>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<SearchListHandler>) {
        val pm = handler.manager
        val project = pm.currentProject ?: return
        val result = project.getSearchResult(handler.mainActivity, pm, id)
        val search = pm.dbHelper.getObject(id)
        ctx.uiThread {
            val act = handler.mainActivity
            act.progressBar()?.visibility = View.GONE
            SelectionListener.mList.clear()
            SelectionListener.mList.addAll(result.resultList)
            act.setTitles(project.text, search?.text ?: "")
            act.setList(ListKind.eSearchObs, ObsListHandler(act))
            act.refreshList()
        }
    }
}
