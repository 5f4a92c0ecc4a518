/*
 * Android screen that edits a saved search report for the current project, shown as checkboxes.
 * onCreate reads OBJ_ID from the intent. A value of -1 starts a new report named from a counter
 * kept in shared preferences; any other value loads an existing report. It then builds one row for
 * each "stag_ch" attribute and one group for each "stag" attribute of the project. The widgets it
 * creates are recorded in cbList and rbList, so onSaveClicked can turn the current selections back
 * into attribute strings and call update(). Back, home and save all leave through finishNoActions,
 * which returns RESULT_OK with action "none".
 */
package com.telrilio.pros.Activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.sync.ItemList
import app.sync.ProsManager
import app.sync.ProsObj
import app.sync.ProjectSearch
import com.telrilio.pros.pros.sanelin.ProsApplication
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.SqliteDBHelper
import com.telrilio.pros.utils.SystemInfo
import kotlinx.android.synthetic.main.activity_search.*
import org.jetbrains.anko.leftPadding

class SearchActivity : AppCompatActivity() {

    /**
     * Left indentation applied to the inner option layout of each group built by addRbTagToUi.
     */
    val PADDING_LEFT = 30

    /**
     * Source of the tag definitions, set in onCreate; later code dereferences it with !!, so it
     * must be set before any tag UI is built.
     */
    private var mProject: ProjectSearch? = null
    var chIdTags : ProsObj.AttrIndexList? = null
    var rbIdTags: ProsObj.AttrIndexList? = null

    /**
     * The report being edited, either loaded by id or created in onCreate; every later use assumes
     * it is non-null.
     */
    private var mReport: ItemList? = null
    private lateinit var cbIncludeExpired: CheckBox
    private lateinit var cbIsPrivate: CheckBox

    private fun hideSoftKeyboard() {
        if (currentFocus != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    private fun getPm() : ProsManager {
        return ProsApplication.sharedManager
    }

    override fun onResume() {
        super.onResume()
        hideSoftKeyboard()
    }

    fun setTitle(title: String) {
        supportActionBar?.setTitle(title)
    }

    fun finishNoActions() {
        val returnIntent = Intent()
        returnIntent.putExtra("action","none")
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    override fun onBackPressed() {
        finishNoActions()
    }

    //return (checkBox)
    fun addReportOptions(title: String, attr: String, defaultChecked: Boolean = false): CheckBox {
        // defaultChecked changes how the stored value is read: when true, any value except "n"
        // checks the box; when false, only "Y" does. A stored value of "x" therefore checks the
        // box only when defaultChecked is true.
        val cb = CheckBox(this)
        cb.text = title
        //find from report, use def value if not found
        if (defaultChecked) {
            cb.isChecked = (mReport!!.getStr(attr) != "n")
        } else {
            cb.isChecked = (mReport!!.getStr(attr) == "Y")
        }
        linearLayoutSeacrhOptions.addView(cb)
        return cb
    }

    /**
     * Unused options still get an entry, so setTag writes one segment for every option the project
     * defines, keeping positions aligned.
     */
    data class RBtag (val id: Int, val cb : CheckBox, val inUse: Boolean)
    data class RBtags (val tag: String, val rbList : MutableList<RBtag>)
    private val rbList = mutableListOf<RBtags>()

    /**
     * The project value is a list of segments separated by ";;", each "title;flag": segment 0 is
     * the group header and the rest are options. For "Prio;Y;;High;Y;;Low;n", the header Prio is
     * shown, High is added to the layout and Low is created but never displayed.
     */
    fun addRbTagToUi(stag: String) {
        val sItem = mProject!!.getStr(stag)
        var repColValue = mReport!!.getStr(stag)
        // "?#?" marks a tag value that has not been stored in the report yet
        if (repColValue == "?#?") repColValue = sItem.replace("Y","n")

        val aTag = sItem.split(";;")
        val repTag = repColValue.split(";;")
        /**
         * At least three segments (a header plus two options) are required; anything shorter is
         * logged and adds nothing.
         */
        val found = aTag.size > 2
        if (!found) {
            AppLogger.error("Invalid RB TAG count ${stag}: $sItem")
            return
        }
        val countRb = aTag.size - 1

        var ll : LinearLayout? = null
        var rbGroup : RBtags? = null
        for (rbInd in 0..countRb) {
            val aRb = aTag[rbInd].split(";")
            // When the stored report has fewer segments than the project, the project segment is
            // used, so the checked state falls back to the project's in-use flag.
            val repRb = if (rbInd<repTag.size) repTag[rbInd].split(";") else aRb
            val title = aRb[0]
            val isInUse : Boolean = aRb.size>1 && aRb[1]=="Y"
            val isChecked : Boolean = repRb.size>1 && repRb[1]=="Y"

            if (rbInd==0) {
                // A header that is not in use skips the whole group and it never enters rbList, so
                // onSaveClicked leaves that tag at its reset value.
                if (!isInUse) return
                val tv = TextView(this)
                tv.text = title
                linearLayoutRbTagsS.addView(tv)
                rbGroup = RBtags(stag, mutableListOf())
                rbList.add(rbGroup)
                ll = LinearLayout(this)
                ll.orientation = LinearLayout.VERTICAL
                ll.leftPadding = PADDING_LEFT
                linearLayoutRbTagsS.addView(ll)
            } else {
                // Segment 0 is always handled first and sets ll, so this only guards against a
                // missing header layout.
                ll ?: return
                val rb = CheckBox(this)
                if (isInUse) {
                    rb.text = title
                    rb.isChecked = isChecked
                    ll.addView(rb)
                }
                rbGroup!!.rbList.add(RBtag(rbInd, rb, isInUse))
            }

        }
    }

    data class CBtag (val tag: String, val cb1 : CheckBox, val cb2 : CheckBox)
    private val cbList = mutableListOf<CBtag>()

    /**
     * Reads the stored report value as "x;flag1;flag2": the second field drives the unlabeled cb1
     * and the third drives cb2, which carries the project's title. Returns false for malformed
     * project values; onCreate ignores the result.
     */
    fun addChTagToUi(stag: String) : Boolean {
        val sItem = mProject!!.getStr(stag)
        val aTag = sItem.split(";")
        if (aTag.size < 2) {
            AppLogger.error("Invalid CH TAG $stag: $sItem")
            return false
        }
        val ll = LinearLayout(this)
        ll.orientation = LinearLayout.HORIZONTAL
        val cb1 = CheckBox(this)
        val cb2 = CheckBox(this)
        cb2.text = aTag[0]
        val repTag = mReport!!.getStr(stag).split(";")
        cb1.isChecked = repTag.size>1 && repTag[1]=="Y"
        cb2.isChecked = repTag.size>2 && repTag[2]=="Y"
        ll.addView(cb1)
        ll.addView(cb2)
        linearLayoutTagsS.addView(ll)
        cbList.add(CBtag(stag, cb1,cb2))
        return true
    }


    private fun getBoolStr(isChecked: Boolean) : String {
        return (if (isChecked) "Y" else "n")
    }

    /**
     * Titles are not stored: the value is "x" followed by ";;x;Y" or ";;x;n" for each option, and
     * an unused option is always written "n". For two options, the first in use and checked and
     * the second unused, the result is "x;;x;Y;;x;n".
     */
    private fun setTag(tag: String, rbList: List<RBtag>) {
        var tagValue = "x"
        for (rb in rbList) {
            tagValue += ";;x;" + getBoolStr(rb.inUse && rb.cb.isChecked)
        }
        mReport?.putAttr(tag,tagValue)
    }



    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Small and normal screens are locked to portrait.
        val screenSize =  resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL || screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_search)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle("Raportti hakuehdoilla")

        mProject = getPm().currentProject

        var sNewReportName = ""
        var searchId: Long = -1
        val extras = intent.extras
        if (extras != null) {
            // If OBJ_ID is absent or not a Long, this cast throws; a missing extras bundle throws
            // the Error below.
            searchId = extras["OBJ_ID"] as Long
        } else {
            throw Error("Missing search id")
        }
        if (searchId == -1L) {
            //create report
            val settings = PreferenceManager.getDefaultSharedPreferences(this)
            // The counter starts at 1 and advances each time a new report is opened, so names run
            // Haku-1, Haku-2 and so on, whether or not the report is saved.
            var lastRep = settings.getInt("search_ind", 1)
            sNewReportName = "Haku-" + lastRep
            ++lastRep
            settings.edit().putInt("search_ind", lastRep).apply()
        } else {
            mReport = getPm().getListById(searchId, this, false)
        }

        if (sNewReportName != "") {
            val projId = getPm().currentProject!!.id
            val listObj = SqliteDBHelper.DBobj(projId, 0, "lst_search", "ACT", sNewReportName, 0, 0, 0, "n")
            val sqHelper = getPm().dbHelper
            mReport = ItemList(sqHelper, listObj)
        }
        tvListName!!.setText(mReport!!.text)

        // Both options start unchecked unless the stored value is exactly "Y".
        cbIncludeExpired = addReportOptions("Myöhässä määräajasta","expire_flt",false)
        cbIsPrivate = addReportOptions("Henkilökohtainen haku","is_private",false)

        //ch-tags
        chIdTags = mProject!!.getAttrIndexList("stag_ch")
        for (tag in chIdTags!!.names) {
            addChTagToUi(tag)
        }

        //rb-tags
        rbIdTags = mProject!!.getAttrIndexList("stag")
        for (tag in rbIdTags!!.names) {
            addRbTagToUi(tag)
        }

        markCheckBoxesFromReport()


    }

    fun markCheckBoxesFromReport() {
    }


    fun onSaveClicked(view: View)
    {
        // Reset all tag values before the current selections are written
        for (tag in mProject!!.getAttrIndexList("stag_ch").names) {
            mReport!!.putAttr(tag,"?#?")
        }

        for (tag in mProject!!.getAttrIndexList("stag").names) {
            mReport!!.putAttr(tag,"?#?")
        }

        // An empty name shows a toast and returns with the activity still open, without calling
        // update().
        if (SystemInfo.isNullOrEmpty(tvListName!!.text.toString())) {
            val toast = Toast.makeText(this, "Anna nimi", Toast.LENGTH_SHORT)
            toast.show()
            return
        }

        //save report
        mReport!!.text = tvListName!!.text.toString()

        //Standard report options
        mReport?.putAttr("expire_flt",getBoolStr(cbIncludeExpired.isChecked))

        mReport?.putAttr("is_private",getBoolStr(cbIsPrivate.isChecked))

        //rb-tags
        for (rbGroup in rbList) {
            setTag(rbGroup.tag,rbGroup.rbList)
        }

        //ch-tags
        for (ct in cbList) {
            // Produces "x;Y;n" and similar values, matching the indices 1 and 2 that addChTagToUi
            // reads back.
            val tagValue = "x" + ";" + getBoolStr(ct.cb1.isChecked) + ";" + getBoolStr(ct.cb2.isChecked)
            mReport?.putAttr(ct.tag,tagValue)
        }


        // The report is written out only after every attribute has been set.
        mReport!!.update()

        finishNoActions()
    }

    /**
     * The action-bar up button leaves the same way as back, without saving.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finishNoActions()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object
}
