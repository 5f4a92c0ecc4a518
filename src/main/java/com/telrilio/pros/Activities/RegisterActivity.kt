/*
 * Runs the registration screen by a numbered step read from UserSettings. On creation, step 0
 * shows only the name and email fields, step 1 also shows the code field, the check button and the
 * instructions, and step 2 shows the continue button; startMain writes step 3. attemptRegister
 * validates the form and sends an email request to the server, and attemptCheckCode sends a code
 * request unless the step is already 2 or more. Both paths, and the name-field shortcut, end in
 * the permission check, which saves name and email to shared preferences and then opens MasterMenu
 * or asks for RECORD_AUDIO and WRITE_EXTERNAL_STORAGE.
 */
package com.telrilio.pros.Activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import app.sync.ProsManager
import app.sync.ServiceCredentials
import com.telrilio.pros.pros.sanelin.ProsApplication
import com.telrilio.pros.pros.sanelin.ViewIds
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import kotlinx.android.synthetic.main.activity_register.*
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync

class RegisterActivity : AppCompatActivity() {
    /**
     * Set to true when a server request starts; while it is true, requestFromServer only shows a
     * toast.
     */
    internal var registerBusy = false
    internal var serverRejected = false
    internal var permissionsOk = false
    /**
     * Request code that onRequestPermissionsResult matches to tell this activity's permission
     * request from any other.
     */
    internal val REQUEST_PERMISSIONS = 100

    /**
     * Read from ProsApplication on every access instead of being stored in the activity.
     */
    private val pm: ProsManager
        get() = ProsApplication.sharedManager

    private fun hideSoftKeyboard() {
        // The window token comes from the focused view, so with no focus there is nothing to hide
        // and the call is skipped.
        val v = this.currentFocus
        if (v != null) {
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }


    private fun showPermissionMessageDialog() {
        // OK asks for the permissions again, Exit leaves.
        alert(R.string.permission_needs) {
            ConfirmMissingDialogBuilder(this@RegisterActivity)(this)
        }.show()
    }
    /**
     * Sets the same visibility on the code field, the check-code button and the instruction text
     * so they always appear or vanish together.
     */
    internal fun registerPhaseTwoVisibility(visibilityLevel: Int) {
        val regCode = findViewById<EditText>(ViewIds.register_code)
        regCode.visibility = visibilityLevel
        val checkCode = findViewById<Button>(ViewIds.email_check_code_button)
        checkCode.visibility = visibilityLevel
        val instrText = findViewById<TextView>(ViewIds.register_instructions)
        instrText.visibility = visibilityLevel
    }
    internal fun attemptCheckCode() {
        hideSoftKeyboard()
        val regStep = UserSettings.getRegistrationStep()
        // From step 2 on, the server check has no more to do, so the flow goes straight to the
        // permission check.
        if (regStep >= 2) {
            continueToCheckPermissions()
        } else {
            requestFromServer(false)
        }
    } // end AttemptCheckCode

    internal fun attemptRegister() {
        hideSoftKeyboard()

        // Old error messages are cleared first so that only the current validation results are
        // shown.
        etUserName.error = null
        etUserEmail.error = null

        var cancel = false
        var focusView: View? = null

        // This check comes before validation, so a name matching the service key moves on even if
        // the email field is empty or invalid.
        if (continueGoogleTestAccount()) {
            return
        }

        val name = etUserName.text.toString()
        val email = etUserEmail.text.toString()

        if (!UserSettings.isValidName(name)) {
            etUserName.error = getString(R.string.error_invalid_name)
            focusView = etUserName
            cancel = true
        }

        // Both fields are always checked. When both are wrong, both show errors but focus ends on
        // the email field, because it is assigned last.
        if (!UserSettings.isValidEmail(email)) {
            etUserEmail.error = getString(R.string.error_invalid_email)
            focusView = etUserEmail
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt registration and focus the last
            // form field with an error.
            focusView?.requestFocus()
        } else {

            // The argument true marks this as the email request. attemptCheckCode passes false for
            // the code request.
            requestFromServer(true)

        } //end if - do we have an error?
    } //end of attempt register

    fun continueGoogleTestAccount(): Boolean {
        // Matching the service key sets step 2 directly and starts the permission check without
        // any server request. The caller returns at once on true.
        if (etUserName.text.toString() == ServiceCredentials.serviceKey) {
            UserSettings.setRegistrationStep(applicationContext, 2)
            continueToCheckPermissions()
            return true
        } else {
            return false
        }
    }

    fun continueToCheckPermissions() {
        hideSoftKeyboard()
        val contButton = findViewById<Button>(ViewIds.register_continue)
        contButton.visibility = View.VISIBLE

        // Name and email are stored before leaving, so they are saved whether startMain runs now
        // or only after permissions are granted.
        saveSettings()

        if (UserSettings.hasPermissions(this)) {
            pm.onRegistrationComplete()
            startMain()
        } else {
            // Passing true makes the system permission request appear even when no rationale would
            // be shown.
            askPermissions(true)
        }
   }

    private fun startMain() {
        UserSettings.setRegistrationStep(applicationContext, 3)
        val mainActivity = Intent(this@RegisterActivity, MasterMenu::class.java)
        // CLEAR_TOP with NEW_TASK, followed by finish(), keeps the registration screen from being
        // reached again with Back.
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(mainActivity)
        finish()
    }
    internal fun startAgain() {
        registerPhaseTwoVisibility(View.GONE)
        val contButton = findViewById<Button>(ViewIds.register_continue)
        contButton.visibility = View.GONE

        // Only the code field is emptied. Name and email stay filled in for the next attempt.
        val regCode = findViewById<EditText>(ViewIds.register_code)
        regCode.setText("")
        val t = Toast.makeText(this, R.string.try_againt_to_register, Toast.LENGTH_SHORT)
        t.show()
    }
    override fun onBackPressed() {
        saveSettings()
        AppLogger.debug("REG register end key reg step ${UserSettings.getRegistrationStep()} and UUID ${UserSettings.getDeviceUuid()}")
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity, so Back leaves the app instead of returning to an earlier screen.
        finishAffinity()
    }   //end of onbackpressed

    fun saveSettings() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // With the service key as name, the stored email is ServiceCredentials.serviceAccount and
        // the email field is ignored. Otherwise the typed email is passed through normalizeEmail
        // before it is stored.
        if (etUserName.text.toString() == ServiceCredentials.serviceKey) {
            pref.edit().putString("user_id", ServiceCredentials.serviceKey)
                    .putString("user_email",ServiceCredentials.serviceAccount).apply()
        } else {
            pref.edit().putString("user_id", etUserName.text.toString())
                    .putString("user_email",UserSettings.normalizeEmail(etUserEmail.text.toString())).apply()
        } // end if

        // apply() updates the in-memory preferences at once, so these reloads already see the
        // values written just above.
        UserSettings.loadUserEmail(this)
        UserSettings.loadUserId(this)
    }

    fun quitIfHaveAuthGrants(): Boolean {
        // Stores the latest result in permissionsOk. On false the explanation dialog is shown and
        // the user stays on this screen.
        permissionsOk = UserSettings.hasPermissions(this)
         if (permissionsOk) {
            saveSettings()
            startMain()
             return true
        }
        showPermissionMessageDialog()
        return false

    } // end Of quitIfHaveAuthGrants



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Small and normal screens are locked to portrait. Large and extra-large screens keep the
        // default orientation.
        val screenSize = getResources().configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

        when (screenSize) {
            Configuration.SCREENLAYOUT_SIZE_SMALL, Configuration.SCREENLAYOUT_SIZE_NORMAL -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
        setContentView(R.layout.activity_register)

        // The saved step has to be restored before the step-based visibility check further down.
        UserSettings.restoreRegistration(applicationContext)
        UserSettings.getOrCreateDeviceUuid(applicationContext)

        // Set up the login form.
        val registerButton = findViewById<Button>(ViewIds.email_register_button)
        registerButton.setOnClickListener(RegisterPrimaryClickListener(this))

        val checkCode = findViewById<Button>(ViewIds.email_check_code_button)
        checkCode.setOnClickListener(RegisterSecondaryClickListener(this))

        val contButton = findViewById<Button>(ViewIds.register_continue)
        contButton.setOnClickListener(RegisterMethodClickListener(this))

        etUserName.setText(UserSettings.loadUserId(applicationContext))
        etUserEmail.setText(UserSettings.loadUserEmail(applicationContext))
        // Steps other than 0, 1 and 2 leave the layout's own visibility unchanged.
        when (UserSettings.getRegistrationStep()) {
            0 -> {
                registerPhaseTwoVisibility(View.GONE)
                val contButton = findViewById<Button>(ViewIds.register_continue)
                contButton.visibility = View.GONE
            }
            1 -> {
                registerPhaseTwoVisibility(View.VISIBLE)
                val contButton = findViewById<Button>(ViewIds.register_continue)
                contButton.visibility = View.GONE
            }
            2 -> {
                val contButton = findViewById<Button>(ViewIds.register_continue)
                contButton.visibility = View.VISIBLE
            }
        } //end of when

    } // end of onCreate

    /**
     * Finishes the activity when the home (up) button is selected.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        } //end of when
        return super.onOptionsItemSelected(item)
    } // end of on options selected

    /**
     * The dialog title is a fixed text. The resolved message is also written to the log as a
     * warning.
     */
    fun notifyAndConfirmErr(id: Int) {
        notifyAndConfirm("Virhe", getString(id))
        AppLogger.warn("REG - notifyAndConfirmErr(${getString(id)})")
    }

    fun notifyAndConfirm(titleTxt: String, msgTxt: String) {

        alert {
            title = titleTxt
            message = msgTxt
            // The empty handler means OK only closes the dialog.
            neutralPressed("OK") {
            }
        }.show()
    } // end of notifyAndConfirm

    private fun requestFromServer(byEmail:Boolean) {
        // Each call builds a new task object. Its byEmail flag matches the one passed to the
        // runner.
        val request = RegistrationRequestTask(this, byEmail)
        if (this.registerBusy) {
            val t = Toast.makeText(this, R.string.register_busy_try_later, Toast.LENGTH_SHORT)
            t.show()

        } else {
                registerBusy = true
                // A mutable boolean box, starting at false, handed to RegistrationRunner together
                // with the request.
                val helperResponse = Ref.BooleanRef()
                helperResponse.element = false


                val progressView = findViewById<ProgressBar>(ViewIds.login_progress)
                progressView.visibility = View.VISIBLE
                // Anko's doAsync runs the runner on a background thread, so the UI thread is not
                // blocked while the server is contacted.
                doAsync(task = RegistrationRunner(this, helperResponse, request, byEmail))
        } //end of if
    } //end of requestFromServer

    internal fun askPermissions(forceAsk: Boolean) {
        val hasP = UserSettings.hasPermissions(this)
        if (hasP) {
            quitIfHaveAuthGrants()
        } else {
            // Without forceAsk, the request is sent only when the system wants a rationale for
            // either permission; otherwise the call does nothing.
            if (forceAsk || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        REQUEST_PERMISSIONS)
            } // end if -we have the should ask parameter
        }
    } // end askPermission

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_PERMISSIONS -> {
                var hasGranted = 0
                for (allowed in grantResults) {
                    if (allowed == PackageManager.PERMISSION_GRANTED) {
                        hasGranted += 1
                    }
                } // end for
                // The request counts as granted only when every result is granted. For example, 2
                // of 2 passes, while 1 of 2 or an empty result array, as returned after an
                // interrupted request, does nothing.
                if (hasGranted > 0 && hasGranted == grantResults.size) {
                    quitIfHaveAuthGrants()
                }
            } //end of final one
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        } // end of when

    } // end of permissions fixup

} // end of RegisterActivity
