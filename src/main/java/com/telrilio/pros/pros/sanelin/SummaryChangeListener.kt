package com.telrilio.pros.pros.sanelin

import android.media.RingtoneManager
import android.net.Uri
import android.preference.ListPreference
import android.preference.Preference
import android.preference.RingtonePreference
import android.text.TextUtils
import com.telrilio.pros.sanelin.R

/**
 * A preference value change listener that updates the preference's summary
 * to reflect its new value.
 */
internal object SummaryChangeListener : Preference.OnPreferenceChangeListener {

    /**
     * Always returns true, so every new value is accepted and stored; the summary only mirrors it.
     */
    override fun onPreferenceChange(preference: Preference, value: Any): Boolean {
        val stringValue = value.toString()

        // A value missing from the entry values gives index -1, which clears the summary instead
        // of indexing out of range.
        if (preference is ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            val index = preference.findIndexOfValue(stringValue)

            // Set the summary to reflect the new value.
            preference.setSummary(
                    if (index >= 0)
                        preference.entries[index]
                    else
                        null)

        } else if (preference is RingtonePreference) {
            // For ringtone preferences, look up the correct display value
            // using RingtoneManager.
            if (TextUtils.isEmpty(stringValue)) {
                // Empty values correspond to 'silent' (no ringtone).
                preference.setSummary(R.string.pref_ringtone_silent)

            } else {
                // The lookup can return null when the URI resolves to no ringtone, for example a
                // removed sound.
                val ringtone = RingtoneManager.getRingtone(
                        preference.context, Uri.parse(stringValue))

                if (ringtone == null) {
                    // Clear the summary if there was a lookup error.
                    preference.setSummary(null)
                } else {
                    // Set the summary to reflect the new ringtone display
                    // name.
                    val name = ringtone.getTitle(preference.context)
                    preference.setSummary(name)
                }
            }

        } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue)
        }
        return true
    }
}
