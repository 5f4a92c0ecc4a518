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
        // Flags are stored as "Y" or "n", the same convention the item attributes use.
        fun saveBool(v: Boolean, setting: String) {
            if (v)
                reportControlObj.addJsonStr(setting, "Y")
            else
                reportControlObj.addJsonStr(setting, "n")
        }

        // Disabled recipient slots are omitted from the JSON rather than written empty.
        if (ProsManager.getBoolSetting(owner, context, "email1b")) {
            reportControlObj.addJsonStr("email-1", ProsManager.getStringSetting(owner, context, "email1"))
        }
        if (ProsManager.getBoolSetting(owner, context, "email2b")) {
            reportControlObj.addJsonStr("email-2", ProsManager.getStringSetting(owner, context, "email2"))
        }
        if (ProsManager.getBoolSetting(owner, context, "email3b")) {
            reportControlObj.addJsonStr("email-3", ProsManager.getStringSetting(owner, context, "email3"))
        }
        if (ProsManager.getBoolSetting(owner, context, "email4b")) {
            reportControlObj.addJsonStr("email-4", ProsManager.getStringSetting(owner, context, "email4"))
        }
        val emailMessage = ProsManager.getStringSetting(owner, context,"email_msg")
        // name_in_history is always written, even empty. email_msg below is only added when
        // non-empty.
        reportControlObj.addJsonStr("name_in_history", emailMessage)

        saveBool(save, "save_report")
        saveBool(generateHtml, "generate_html")
        saveBool(generateObsId, "generate_obs_id")
        if (emailMessage != "") {
            reportControlObj.addJsonStr("email_msg", emailMessage)
        }
    }
}
