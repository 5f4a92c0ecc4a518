/*
 * Dialog button handler that logs version info through parent.parent.settings, saves the input
 * field text to default shared preferences under upload_logs, and then calls returnToCaller.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface
import android.preference.PreferenceManager
import android.widget.EditText
import org.jetbrains.anko._LinearLayout

internal class UploadLogsSaveListener(private val dialog: _LinearLayout, private val input: EditText, private val parent: FeedbackDialogBuilder) : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        parent.parent.settings.logVersionInfo()

        val prefs = PreferenceManager.getDefaultSharedPreferences(dialog.context)
        // apply makes the value visible in memory at once but writes to disk asynchronously,
        // possibly after returnToCaller.
        prefs.edit().putString("upload_logs", input.text.toString()).apply()

        parent.parent.settings.returnToCaller()

    }
}
