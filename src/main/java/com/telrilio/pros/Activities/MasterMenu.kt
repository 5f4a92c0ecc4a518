/*
 * Runs the start screen. onCreate sends users with a registration step below 3 to registration;
 * everyone else gets click handlers, a binding to ProsService and a receiver for the sync-ready
 * broadcast. refreshMenu rebuilds one row for each "lst_search" list of the current project, then
 * starts one background count per row. searchResults and cellIds are filled together, so row i's
 * views sit at cellIds[3*i] through cellIds[3*i+2]. Each navigation method opens MainActivity with
 * extras that select what it shows.
 */
package com.telrilio.pros.Activities

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.sync.ProsManager
import app.sync.SyncParser
import com.telrilio.pros.Activities.UI_list_handling.ListKind
import com.telrilio.pros.Activities.UI_list_handling.MasterNewAdapter
import com.telrilio.pros.Activities.UI_list_handling.WhatsNewData
import com.telrilio.pros.pros.sanelin.CrashReporter
import com.telrilio.pros.pros.sanelin.ProsApplication
import com.telrilio.pros.pros.services.ProsService
import com.telrilio.pros.sanelin.R
import org.jetbrains.anko.doAsync

/**
 * The start screen: the latest project, the main screen's sections, the saved searches of the
 * latest project with their match counts, and what is new. An unregistered user is sent to
 * registration first.
 */
class MasterMenu : AppCompatActivity() {
    /**
     * id holds the list's text, and matchCount starts at 0 until the background count for that row
     * changes it.
     */
    class SearchResult(val id: String, var matchCount: Int)

    /**
     * MasterMenuServiceConnection sets this when the binder arrives and clears it on disconnect,
     * so it is null before binding finishes.
     */
    var speechService: ProsService? = null
    private val serviceConnection = MasterMenuServiceConnection(this)
    private val refreshReceiver = MenuRefreshReceiver(this)
    /**
     * Becomes true only after the registration check passes, so onResume and onDestroy skip
     * refreshing, unregistering and unbinding for an activity that finished early; unregistering a
     * receiver that was never registered throws.
     */
    private var started = false

    val db: ProsManager
        get() = ProsApplication.sharedManager

    val searchResults = ArrayList<SearchResult>()
    val isSearchActive: Boolean
        get() = db.currentProject != null
    /**
     * The setter copies the value into the companion's static loading flag, so isLoading() reports
     * it without a reference to this activity.
     */
    var isBusy = false
        set(value) {
            field = value
            loading = value
        }

    /** Three view ids per saved-search row: its name, its count and the count's label. */
    val cellIds = ArrayList<Int>()
    /**
     * This is the list the adapter reads, so refreshMenu changes it in place and then notifies the
     * adapter instead of replacing it.
     */
    private val whatsNew = ArrayList<WhatsNewData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashReporter.install(this)
        UserSettings.restoreRegistration(applicationContext)
        // finish() and return come before setContentView, so started stays false and nothing is
        // registered or bound.
        if (UserSettings.getRegistrationStep() < 3) {
            startActivity(Intent(this, RegisterActivity::class.java))
            finish()
            return
        }
        started = true
        setContentView(R.layout.master_menu)
        findViewById<View>(R.id.masterButHome).setOnClickListener(MasterMenuClickOne(this))
        findViewById<View>(R.id.masterButProjects).setOnClickListener(MasterMenuClickTwo(this))
        findViewById<View>(R.id.masterButReports).setOnClickListener(MasterMenuClickThree(this))
        findViewById<View>(R.id.masterLatestProjectTitle).setOnClickListener(MasterMenuActionClickListener(this))
        findViewById<View>(R.id.masterLatestMainProjectTitle).setOnClickListener(MasterMenuActionAltClickListener(this))
        findViewById<View>(R.id.searchButListLabel).setOnClickListener(MasterMenuCommandClickListener(this))
        findViewById<View>(R.id.searchButList).setOnClickListener(MasterMenuCommandAltClickListener(this))
        findViewById<View>(R.id.searchButText).setOnClickListener(MasterMenuEntryClickListener(this))
        findViewById<View>(R.id.master_new_items).setOnClickListener(MasterMenuOptionClickListener(this))
        findViewById<View>(R.id.masterMenuSetup).setOnClickListener(MasterMenuToolClickListener(this))
        val recycler = findViewById<RecyclerView>(R.id.newItemsRecyclerView)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = MasterNewAdapter(this, whatsNew)
        // Binding is asynchronous, so speechService can still be null while the first refresh
        // runs.
        bindService(Intent(this, ProsService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        val filter = IntentFilter(SyncParser.synchReadyAction)
        // The three-argument registerReceiver exists from API 26; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 26) registerReceiver(refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(refreshReceiver, filter)
    }

    /** Each time the start screen is shown, it shows the current state. */
    override fun onResume() {
        super.onResume()
        if (started) refreshMenu()
    }

    override fun onDestroy() {
        if (started) {
            unregisterReceiver(refreshReceiver)
            unbindService(serviceConnection)
        }
        super.onDestroy()
    }

    /**
     * Every navigation path goes through here: the caller's lambda runs on the new Intent through
     * apply to add its extras.
     */
    private fun openMain(extra: Intent.() -> Unit) = startActivity(Intent(this, MainActivity::class.java).apply(extra))

    /**
     * The enum's name is passed, for example "eProjects" for ListKind.eProjects.
     */
    private fun openList(kind: ListKind) = openMain { putExtra("LIST_KIND", kind.name) }

    /** Home: the main screen as it was left. */
    fun onFirstButtonClick() = openMain {}

    fun onSecondButtonClick() = onMasterButProjectList()

    /** The reports (lists) of the latest project. */
    fun onThirdButtonClick() = openList(ListKind.eLists)

    fun onMasterButProjectList() = openList(ListKind.eProjects)

    /** The saved searches of the latest project. */
    fun onCommandClicked() = openList(ListKind.eSearch)

    fun onToolClicked() = startActivity(Intent(this, UserSettings::class.java))

    private fun openLatestProject() {
        // With no current project, this falls back to the project list.
        db.currentProject?.let { openItem(it.id) } ?: onMasterButProjectList()
    }

    /** A text search in the latest project. */
    private fun openTextSearch() = openMain { putExtra("TEXT_SEARCH", true) }

    fun openSearchResult(id: String) = openMain { putExtra("SEARCH_NAME", id) }

    fun openItem(id: Long) = openMain { putExtra("OBJ_ID", id) }

    fun setRefreshing(refreshing: Boolean) {
        findViewById<ProgressBar>(R.id.masterMenuProgressBar)?.visibility = if (refreshing) View.VISIBLE else View.GONE
    }

    /**
     * Shows the latest project, its saved searches with their counts counted in the background,
     * and what is new.
     */
    fun refreshMenu() {
        val project = db.currentProject
        findViewById<TextView>(R.id.masterLatestProjectTitle).text = project?.text ?: getString(R.string.master_no_project)
        findViewById<TextView>(R.id.masterLatestMainProjectTitle).text = project?.getMainProjectName() ?: ""
        val rows = findViewById<LinearLayout>(R.id.searchButList)
        // Rows, results and ids are cleared together so the 3*i indexing stays aligned with the
        // rows rebuilt below.
        rows.removeAllViews()
        searchResults.clear()
        cellIds.clear()
        if (project != null) {
            for (list in db.dbHelper.getProjLists(project.id).filter { it.type == "lst_search" }) {
                val result = SearchResult(list.text, 0)
                val row = layoutInflater.inflate(R.layout.master_search_row, rows, false)
                // Each inflated row reuses the same layout ids, so every cell gets a fresh
                // generated id; otherwise findViewById on the activity would find the first row's
                // cell. The ids are added as name, count, label.
                for (id in listOf(R.id.searchRowName, R.id.searchRowCount, R.id.searchRowLabel)) {
                    val cell = row.findViewById<View>(id)
                    cell.id = View.generateViewId()
                    cellIds.add(cell.id)
                }
                (row.findViewById<TextView>(cellIds[cellIds.size - 3])).text = result.id
                row.setOnClickListener(MasterMenuItemClickListener(this, result))
                rows.addView(row)
                searchResults.add(result)
            }
        }
        val hide = SearchItemHider(this)
        for (i in searchResults.indices) {
            hide(i)
            // isBusy is set before each background count starts; each count gets its row index i
            // to find its result and cells.
            isBusy = true
            doAsync { MasterMenuSearchAction(this@MasterMenu, i, SearchIdResolver(this@MasterMenu)).runSearch(this) }
        }
        whatsNew.clear()
        whatsNew.addAll(WhatsNewLoader(this).load())
        // The adapter was set in onCreate, which also sets started, the flag that onResume checks
        // before refreshing.
        findViewById<RecyclerView>(R.id.newItemsRecyclerView).adapter!!.notifyDataSetChanged()
        refreshList()
    }

    /** Shows the count of saved search i. */
    fun selectSearchResult(i: Int) {
        // k = 1 and 2 pick the count and the label; for i = 1, these are cellIds[4] and
        // cellIds[5].
        for (k in 1..2) findViewById<TextView>(cellIds[3 * i + k]).visibility = View.VISIBLE
    }

    fun refreshList() {
        for (i in searchResults.indices)
            // The count cell of row i is cellIds[3*i+1], and it shows 0 until that row's count is
            // filled in.
            findViewById<TextView>(cellIds[3 * i + 1]).text = searchResults[i].matchCount.toString()
        setRefreshing(isBusy)
        findViewById<TextView>(R.id.master_status_bar).text = getString(R.string.master_status, db.dbHelper.getProjects().size)
    }

    companion object {
        /**
         * This flag is static, so it is shared by every MasterMenu instance.
         */
        private var loading = false

        /** Whether the start screen is still counting its saved searches. */
        fun isLoading() = loading

        /**
         * These entry points take the activity as an argument, and onOptionClicked rebuilds the
         * whole menu.
         */
        fun onActionClicked(menu: MasterMenu) = menu.openLatestProject()

        fun onEntryClicked(menu: MasterMenu) = menu.openTextSearch()

        fun onOptionClicked(menu: MasterMenu) = menu.refreshMenu()
    }
}
