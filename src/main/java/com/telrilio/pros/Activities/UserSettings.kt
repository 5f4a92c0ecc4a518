package com.telrilio.pros.Activities

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import com.telrilio.pros.utils.SystemInfo
import java.util.UUID

/**
 * The settings screen, and the holder of the user's and the device's settings that the rest of
 * the code reads. They are kept in the default SharedPreferences.
 */
class UserSettings : AppCompatActivity() {

    companion object {
        private var prefs: SharedPreferences? = null

        private fun pref(key: String, default: String): String = prefs?.getString(key, default) ?: default

        /**
         * Loads the stored registration and user values; the other statics read them from here.
         */
        fun restoreRegistration(context: Context) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        }

        fun getRegistrationStep(): Int = prefs?.getInt("reg_step", 0) ?: 0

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

        fun isCompressionRequired(): Boolean = prefs?.getBoolean("compress_pictures", true) ?: true

        fun isSynchItemsEnabled(): Boolean = prefs?.getBoolean("synch_items", true) ?: true

        fun getUserFeedback(context: Context): String =
            PreferenceManager.getDefaultSharedPreferences(context).getString("upload_logs", "") ?: ""
    }
}
