/*
 * Notifies the report server about the current report and returns whether it answered OK. The
 * report id is the selected object's external id; the project id is the selected project's id, or
 * "prj" when none is chosen. Both go into a GET URL with the activity's report key, which passes
 * through Endpoints.url before the whole response is read.
 */
package com.telrilio.pros.Activities

import app.storage.cloud.Endpoints
import com.telrilio.pros.utils.AppLogger
import java.io.IOException
import java.net.URL
import java.net.URLDecoder

internal class ReportStatusFetcher(private val activity: MainActivity) : () -> Boolean {

    override fun invoke(): Boolean {
        return fetch()
    }

    fun fetch(): Boolean {

        // Without a selected object there is nothing to report, so it returns false without a
        // network call.
        if (activity.prosManager.selectedObj == null) {
            return false
        }
        val selObj = activity.prosManager.selectedObj!!
        val objId = selObj.objExtId()
        var projectId = "prj"
        if (activity.prosManager.selectedProject != null) {
            val proj = activity.prosManager.selectedProject!!
            projectId = proj.objExtId()
        }

        val awsApiGetUrlTemplate = "https://api.reports.example/prod/update?projectId=%s&reportId=%s&url=%s"
        val awsApiGetUrl = String.format(awsApiGetUrlTemplate, projectId, objId, activity.getReportKey())

        var text: String
        try {
            val reportServerRes = URL(Endpoints.url(awsApiGetUrl))
            // Blocking network read, so callers must run this off the main thread, as
            // ReportGenerationTask does.
            text = reportServerRes.openStream().bufferedReader().use { it.readText() }
        }
        catch (ex: IOException) {
            AppLogger.logException(ex, "AWS api gw get failed")
            // Any I/O failure counts as not ready.
            return false
        }
        text = URLDecoder.decode(text, "utf-8")

        AppLogger.debug("web report response: $text")
        // The decoded body is only searched for a quoted OK token anywhere, so a body like
        // {"status":"OK"} passes.
        return text.contains("\"OK\"")
    }
}
