/*
 * Copies report settings from the manager into a report control object as JSON entries. Each of
 * the four e-mail addresses is added only when its matching enable setting is on. The three
 * constructor flags are added as well.
 */
package app.sync

import android.content.Context

class ReportConfigurer(
    private val owner: ProsManager,
    private val context: Context,
    private val save: Boolean,
    private val generateHtml: Boolean,
    private val generateObsId: Boolean
) {
    fun applyReportSettings(reportControlObj: ProsObj) {
        // Booleans are stored as the strings "Y" and "n", not as JSON booleans.
        fun saveBool(v: Boolean, setting: String) {
            if (v)
                reportControlObj.addJson(setting, "Y")
            else
                reportControlObj.addJson(setting, "n")
        }

        if (owner.getBoolSetting(context, "email1b")) {
            reportControlObj.addJson("email-1", owner.getStringSetting(context, "email1"))
        }
        if (owner.getBoolSetting(context, "email2b")) {
            reportControlObj.addJson("email-2", owner.getStringSetting(context, "email2"))
        }
        if (owner.getBoolSetting(context, "email3b")) {
            reportControlObj.addJson("email-3", owner.getStringSetting(context, "email3"))
        }
        if (owner.getBoolSetting(context, "email4b")) {
            reportControlObj.addJson("email-4", owner.getStringSetting(context, "email4"))
        }
        val emailMessage = owner.getStringSetting(context, "email_msg")
        // name_in_history is written even when the message is empty, while email_msg below is
        // added only for a non-empty message.
        reportControlObj.addJson("name_in_history", emailMessage)

        saveBool(save, "save_report")
        saveBool(generateHtml, "generate_html")
        saveBool(generateObsId, "generate_obs_id")
        if (emailMessage != "") {
            reportControlObj.addJson("email_msg", emailMessage)
        }
    }
}
