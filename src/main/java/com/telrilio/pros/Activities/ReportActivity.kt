/*
 * Edits one report's name and flags. On creation it loads the report by the id passed in the
 * intent, or creates one, then builds checkboxes for two report options and for the project's
 * "stag_ch" and "stag" tags. Each tag checkbox starts from the report's own value, or from the
 * project's value when the report holds the fallback marker. Saving writes every checkbox back as
 * "Y"/"n" attributes and persists them through update(). Every exit returns RESULT_OK with action
 * "none".
 */
package com.telrilio.pros.Activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import app.sync.ItemList
import app.sync.ProsManager
import app.sync.ProsObj
import app.sync.ProjectSearch
import com.telrilio.pros.pros.sanelin.ProsApplication
import com.telrilio.pros.pros.sanelin.ViewIds
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.SystemInfo

class ReportActivity : AppCompatActivity() {
    /**
     * Project tag index lists read in onCreate: rbIdTags holds the "stag" tags and chIdTags the
     * "stag_ch" tags.
     */
    var rbIdTags: ProsObj.AttrIndexList? = null
    var chIdTags: ProsObj.AttrIndexList? = null
    private var mReport: ItemList? = null
    private var mProject: ProjectSearch? = null
    private lateinit var cbSummaryTableInReport: CheckBox
    private lateinit var cbReportLinkToProjectReport: CheckBox
    /**
     * Pair each tag name with its checkbox so onSaveClicked can write the states back: rbList
     * holds "stag" tags and cbList holds "stag_ch" tags.
     */
    private val rbList= mutableListOf<RBtags>()
    private val cbList = mutableListOf<CBtag>()
    private val pm: ProsManager
        get() = ProsApplication.sharedManager

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    private fun hideSoftKeyboard() {
        if (currentFocus == null) {
            return
        }
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
    }

    fun addReportOptions(title: String, attr: String): CheckBox {
        val cb = CheckBox(this)
        cb.text = title
        // Any stored value other than exactly "n" shows as checked.
        cb.isChecked = mReport!!.getAttr(attr) != "n"
        findViewById<LinearLayout>(ViewIds.linearLayoutReportOptions).addView(cb)
        return cb

    }
    /**
     * Tag values hold sections split by ";;", and the first section is "label;flag". For example,
     * "Roof;Y;;extra" gives the label "Roof". Read from the report, it counts as checked, because
     * its first section has exactly two fields and the second is "Y". The label always comes from
     * the project's value.
     */
    fun addRbTagToUi(tag: String) {
        val projTag= mProject!!.getAttr(tag)
        var tagAttr = mReport!!.getAttr(tag)
        if(tagAttr=="?#?") {
            tagAttr=projTag
        }
        val projSections=projTag.split(";;")
        val sections=tagAttr.split(";;")

        val projFields=projSections[0].split(";")
        val fields=sections[0].split(";")
        val label=projFields[0]

        val checked:Boolean=fields.size==2 && fields[1]=="Y"

        val cb = CheckBox(this)
        cb.isChecked = checked
        cb.text= label
        findViewById<LinearLayout>(ViewIds.linearLayoutRbTagsR).addView(cb)
        rbList.add(
                RBtags(
                tag,
                cb
        ))
    }



    fun setTitle(title: String) {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = title
        }
    }

    /**
     * Called for back, for the home button and after a successful save, so the caller gets
     * RESULT_OK with action "none" in each case.
     */
    fun finishNoActions() {
        val returnIntent = Intent()
        returnIntent.putExtra("action", "none")
        setResult(Activity.RESULT_OK, returnIntent)
        finish()

    }

    public override fun onBackPressed() {
        finishNoActions()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screenLayout = getResources().getConfiguration().screenLayout
        val s = screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        // Small and normal screens are locked to portrait, and larger screens keep their default
        // orientation.
        if (s == Configuration.SCREENLAYOUT_SIZE_SMALL || s == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
        setContentView(R.layout.activity_report)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle("Raportin tiedot")

        // The activity cannot run without extras, and OBJ_ID and SORT_ORDER must both be Long
        // values or the casts throw.
        val b = intent.extras ?: throw Error("Report id missing")

        mProject = pm.currentProject
        val objId = b.get("OBJ_ID") as Long
        mReport = pm.getListById(objId, this, false)
        val newSortOrder = b.get("SORT_ORDER") as Long
        // When no list has this id, a new one is created and given the sort order passed by the
        // caller.
        if (mReport == null) {
            mReport = pm.newList("Raportti")
            mReport!!.obj.sortOrder = newSortOrder
            AppLogger.info("New list added " + pm.getCount())
        }

        val nameText = findViewById<EditText>(ViewIds.tvReportName)
        nameText.setText(mReport!!.text)
       cbSummaryTableInReport =  addReportOptions("Valintojen yhteenveto raportin lopussa", "rep_obs_summary")
       cbReportLinkToProjectReport = addReportOptions("Näytä projektin tilanne raportissa", "rep_in_project_report")

        // mProject and mReport must already be set here, because both tag builders dereference
        // them with !!.
        chIdTags= mProject!!.getAttrIndexList("stag_ch")
        chIdTags!!.names.forEach { tag ->
            addChTagToUi(tag)
        }
        rbIdTags= mProject!!.getAttrIndexList("stag")
        rbIdTags!!.names.forEach { tag ->
            addRbTagToUi(tag)
        }
    }



    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finishNoActions()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * First resets all of the report's own tag attributes to the fallback marker, then overwrites
     * those that have a checkbox, so tags with no checkbox follow the project's value.
     */
    fun onSaveClicked(view: View) {
        hideSoftKeyboard()
        // "?#?" marks a tag whose value falls back to the project's value
        mReport!!.getAttrIndexList("stag_ch").names.forEach { tag ->
            mReport!!.putAttr(tag, "?#?")
        }

        mReport!!.getAttrIndexList("stag").names.forEach { tag ->
            mReport!!.putAttr(tag, "?#?")
        }
        val nameText = findViewById<EditText>(ViewIds.tvReportName)
        mReport!!.text = nameText.getText().toString()

        // An empty name stops the save with a toast: update() is not called and the activity stays
        // open.
        if (SystemInfo.isNullOrEmpty(mReport!!.text)) {
            val toast = Toast.makeText(this, "Anna nimi", Toast.LENGTH_SHORT)
            toast.show()
            return
        } else rbList.forEach { rb ->
            setTag(rb.tag, rb.cb.isChecked)
        }

        // Checklist tags are stored as "x;" plus the flag, e.g. "x;Y", and addChTagToUi reads the
        // second field back as the checked state.
        cbList.forEach { tag ->
            mReport?.putAttr(tag.tag, "x;"+getBoolStr(tag.cb.isChecked))
        }
        mReport?.putAttr("rep_obs_summary", getBoolStr(cbSummaryTableInReport.isChecked))
        mReport?.putAttr("rep_in_project_report", getBoolStr(cbReportLinkToProjectReport.isChecked))

        mReport!!.update()

        finishNoActions()

    }
    /**
     * The project's value must hold at least "label;flag", and a project flag other than "Y" shows
     * no checkbox for the tag. The report's value sets the checked state only when it has two or
     * more fields; otherwise the project's flag is used.
     */
    fun addChTagToUi(tag: String) {
        val projTag= mProject!!.getAttr(tag)
        var tagAttr = mReport!!.getAttr(tag)
        if(tagAttr=="?#?") {
            tagAttr=projTag
        }
        val projFields=projTag.split(";")
        if(projFields.size<2) {
            AppLogger.error("Invalid proj CH TAG $tag: $projTag")
            return
        }
        val reportLine=projFields[1]// Y/n

        if(reportLine!="Y") {
            return
        }


        val reportFields=tagAttr.split(";")
        val fields= if(reportFields.size<2) projFields else reportFields
        val label=projFields[0]

        val checked:Boolean=fields.size>1 && fields[1]=="Y"

        val cb = CheckBox(this)
        cb.setText(label)
        cb.setChecked(checked)
        findViewById<LinearLayout>(ViewIds.linearLayoutTagsR).addView(cb)
        cbList.add(CBtag(
                tag,
                cb
        ))
    }
    data class RBtags(val tag:String, val cb: CheckBox)
    data class CBtag(val tag:String, val cb: CheckBox)
    /**
     * Writes "x;Y" or "x;n". On the next load, addRbTagToUi sees two fields in the first section
     * and restores the checked state.
     */
    private fun setTag (s: String, value: Boolean ) {
        mReport?.putAttr(s, "x;"+getBoolStr(value))
    }

    private fun getBoolStr(value: Boolean) = if(value) "Y" else "n"
}
