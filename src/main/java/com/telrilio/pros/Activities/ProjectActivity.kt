/*
 * Screen for renaming one stored project. onCreate reads the object id from the OBJ_ID extra,
 * loads it through the shared manager's database helper as a ProjectSearch, and shows its name and
 * a main-project label. Saving writes the edited text back with update unless it is blank. Save,
 * cancel, back and home all end through finishNoActions, which hides the keyboard and returns
 * RESULT_OK. The project field is set once in onCreate, and later methods assume it is non-null.
 */
package com.telrilio.pros.Activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import app.sync.ProsManager
import app.sync.ProjectSearch
import com.telrilio.pros.pros.sanelin.ProsApplication
import com.telrilio.pros.pros.sanelin.ViewIds
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.SystemInfo

class ProjectActivity : AppCompatActivity() {

    /**
     * Read on each access, so it always reflects the application's current shared manager.
     */
    private val prosManager: ProsManager get() {return ProsApplication.sharedManager}

    private var project:ProjectSearch? = null
    private var savedProjectName:String = ""

    private fun hideSoftKeyboard() {
        // Skipped when no view has focus, since there is then no window token to pass.
        if(currentFocus!=null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    fun setActionBarTitle(title: String) {
        if (supportActionBar != null) {
            supportActionBar!!.title = title
        }
    }

    fun finishNoActions() {
        hideSoftKeyboard()
        val returnIntent = Intent()
        // The result is always RESULT_OK, and the "action" extra is "none" on every exit path
        // here.
        returnIntent.putExtra("action", "none")
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    fun showProjectName() {
        val text = findViewById<EditText>(ViewIds.tvProjName)
        text.setText(project!!.text)
        savedProjectName = project!!.text
    }

    override fun onBackPressed() {
        finishNoActions()
    }

    fun onCancelClicked(view: View) {
        finishNoActions()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Small and normal screens are locked to portrait
        val size = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        // For example, a large tablet keeps free rotation while a normal-sized phone is locked.
        if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL || size == Configuration.SCREENLAYOUT_SIZE_SMALL)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_project)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        this.setActionBarTitle("Projektin nimi")

        val extras = intent.extras
        if (extras != null) {
            // A missing or non-Long OBJ_ID value makes this cast throw.
            val projId = extras.get("OBJ_ID") as Long
            // loadProject returns null for an unknown id, and showProjectName then fails on its
            // non-null assertion.
            project =  loadProject(projId)
        } else {
            throw Error("Project id missing")
        }

        showProjectName()
        val mpText = project?.getStr("main_proj_name")
        // A blank value or "?#?" shows the no-main-project text; otherwise the name is shown with
        // a prefix.
        if(mpText.isNullOrBlank() || mpText == "?#?") {
            val mainProjText = this.findViewById<TextView>(ViewIds.mainProjectName)
            mainProjText.setText("Ei pääprojektia")
        }
        else {
            val mainProjText = this.findViewById<TextView>(ViewIds.mainProjectName)
            mainProjText.setText("Pääprojekti: " + mpText)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finishNoActions()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        hideSoftKeyboard()
    }

    fun onSaveClicked(view:View) {
        val text = findViewById<EditText>(ViewIds.tvProjName)
        // The text is stored on the project before validation, so a blank name stays in memory
        // even though it is not saved.
        project!!.text = text.text.toString()
        if(SystemInfo.isNullOrEmpty(project!!.text)) {
            val toast = Toast.makeText(this,"Anna nimi", Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        project!!.update()
        finishNoActions()
    }

    override fun onStart() {
        super.onStart()

    }

    override fun onStop() {
        super.onStop()

    }

    fun loadProject(id:Long):ProjectSearch? {
        // A missing object yields null rather than an exception.
        val obj = prosManager.dbHelper.getObject(id)
        var proj:ProjectSearch? = null
        if(obj != null) {
            proj = ProjectSearch(prosManager.dbHelper, obj)
        }
        return proj
    }

}
