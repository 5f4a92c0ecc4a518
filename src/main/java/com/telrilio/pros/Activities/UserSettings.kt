package com.telrilio.pros.Activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.util.Patterns
import android.widget.TextView
import com.telrilio.pros.pros.sanelin.SummaryChangeListener
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.SystemInfo
import org.jetbrains.anko.alert
import java.util.UUID

/**
 * The settings screen, and the holder of the user's and the device's settings that the rest of
 * the code reads. They are kept in the default SharedPreferences.
 */
class UserSettings : PreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_settings)
        addPreferencesFromResource(R.xml.preferences)
        for (key in listOf("email1", "email2", "email3", "email4", "email_msg")) {
            val preference = findPreference(key) as EditTextPreference
            preference.onPreferenceChangeListener = SummaryChangeListener
            SummaryChangeListener.onPreferenceChange(preference, preference.text ?: "")
        }
        findViewById<TextView>(R.id.tvEmail).text = getEmail()
        findViewById<TextView>(R.id.deviceIdForUi).text = getDeviceUuid()
        findViewById<TextView>(R.id.swVersionForUi).text = SystemInfo.getAppVersionInfo(this)
        findViewById<TextView>(R.id.changeAccount).setOnClickListener(ChangeAccountClickListener(this))
        findViewById<TextView>(R.id.setupChangeEmail).setOnClickListener(ChangeEmailClickListener(this))
        findViewById<TextView>(R.id.setupWebUiLink).setOnClickListener(WebUiClickListener(this))
        findViewById<TextView>(R.id.setupMenuHelp).setOnClickListener(MenuHelpClickListener(this))
        findViewById<TextView>(R.id.setupMenuSendLogs).setOnClickListener { alert(FeedbackDialogAction(this)).show() }
    }

    /**
     * Registers again: under another name and e-mail, the registration starts from the beginning.
     */
    internal fun changeAccount() {
        prefs!!.edit().remove("user_id").remove("user_email").apply()
        register()
    }

    /**
     * The e-mail is confirmed again with a new code, under the same name.
     */
    fun changeEmail() = register()

    private fun register() {
        setRegistrationStep(this, 0)
        startActivity(Intent(this, RegisterActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    /**
     * Opens the web UI in the browser, telling first that the browser starts unless told not to.
     */
    fun menuWebUi() {
        val url = getString(R.string.web_ui_url)
        if (!prefs!!.getBoolean("no_notif_$url", false)) alert(WebLinkDialogBuilder(this, url)).show()
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    internal fun doNotNotif(url: String) {
        prefs!!.edit().putBoolean("no_notif_$url", true).apply()
    }

    internal fun menuHelp() {
        alert(getString(R.string.settings_help), getString(R.string.settings_help_title)) {
            positiveButton(android.R.string.ok) {}
        }.show()
    }

    fun logVersionInfo() {
        AppLogger.info(SystemInfo.getAppVersionInfo(this))
        AppLogger.info("User: ${getUserName()}, e-mail: ${getEmail()}, device: ${getDeviceUuid()}")
    }

    fun returnToCaller() = finish()

    companion object {
        private var prefs: SharedPreferences? = null

        private fun pref(key: String, default: String): String = prefs?.getString(key, default) ?: default

        /**
         * Loads the stored registration and user values; the other statics read them from here.
         */
        fun restoreRegistration(context: Context) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        }

        /**
         * 0: nothing done, 1: code sent by e-mail, 2: code confirmed, 3: registered.
         */
        fun getRegistrationStep(): Int = prefs?.getInt("reg_step", 0) ?: 0

        fun setRegistrationStep(context: Context, step: Int) {
            restoreRegistration(context)
            prefs!!.edit().putInt("reg_step", step).commit()
        }

        fun createRegSsid(context: Context): String {
            restoreRegistration(context)
            val ssid = UUID.randomUUID().toString()
            prefs!!.edit().putString("reg_ssid", ssid).commit()
            return ssid
        }

        fun getRegSsid(): String = pref("reg_ssid", "")

        fun isValidName(name: String): Boolean = name.trim().length >= 2

        fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

        fun normalizeEmail(email: String): String = email.trim().lowercase()

        fun hasPermissions(activity: Activity): Boolean =
            listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }

        fun loadUserId(context: Context): String {
            restoreRegistration(context)
            return getCurrentUser()
        }

        fun loadUserEmail(context: Context): String {
            restoreRegistration(context)
            return getEmail()
        }

        fun getDeviceUuid(): String = pref("device_uuid", "?#?")

        fun getOrCreateDeviceUuid(context: Context): String {
            restoreRegistration(context)
            if (getDeviceUuid() == "?#?")
                prefs!!.edit().putString("device_uuid", UUID.randomUUID().toString()).commit()
            return getDeviceUuid()
        }

        /**
         * Part of the ext ids of the items this device makes, and of its media file names.
         */
        fun getDeviceKey(): String = getDeviceUuid().take(8)

        fun mediaFilePrefix(): String = getDeviceKey()

        val deviceName: String
            get() = SystemInfo.getDeviceModelName()

        fun getDeviceId(): String = deviceName

        /**
         * The user as registered (pref user_id): the creator and updater of objects.
         */
        fun getCurrentUser(): String = pref("user_id", "")

        fun getUserName(): String = getCurrentUser()

        fun getEmail(): String = pref("user_email", "")

        /** The sender of the reports: the user's own address, always among the recipients. */
        fun getSenderEmail(): String = getEmail()

        /** An e-mail address in the form it is stored in. */
        fun encode(email: String): String = email.trim()

        fun isCompressionRequired(): Boolean = prefs?.getBoolean("compress_pictures", true) ?: true

        fun isSynchItemsEnabled(): Boolean = prefs?.getBoolean("synch_items", true) ?: true

        fun extraColumnEnabled(): Boolean = prefs?.getBoolean("extra_column", false) ?: false

        fun getUserFeedback(context: Context): String =
            PreferenceManager.getDefaultSharedPreferences(context).getString("upload_logs", "") ?: ""
    }
}
