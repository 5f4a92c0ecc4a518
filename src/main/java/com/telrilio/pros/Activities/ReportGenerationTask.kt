/*
 * Background step run in an Anko async context: it builds the report HTML, derives the report URL
 * from the activity's report key, and stores the fetcher's answer in the shared boolean ref. Then,
 * on the UI thread, it clears the running flag and, only if a report was requested, opens the
 * browser or shows an error before swapping the progress bar for the report layout.
 */
package com.telrilio.pros.Activities

import android.view.View
import android.widget.Toast
import com.telrilio.pros.utils.AppLogger
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ReportGenerationTask(private val activity: MainActivity, private val reportReady: Ref.BooleanRef, private val fetcher: ReportStatusFetcher) : (AnkoAsyncContext<MainActivity>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<MainActivity>) {
        generateReport(receiver)
    }

    fun generateReport(receiver: AnkoAsyncContext<MainActivity>) {
        // Taken before building, so the logged time covers generation, the server check and the
        // switch to the UI thread.
        val start = System.currentTimeMillis()

        try {
            activity.reportHtml = activity.prosManager.buildReport(activity.applicationContext)
            activity.reportUrl = "https://files.reports.example/html/" + activity.getReportKey()

            if (activity.reportUrl == null) {
                AppLogger.error("No web report URL")
            }
            else {
                reportReady.element = fetcher.fetch()
            }
        }
        catch (e: Exception) {
            AppLogger.logException(e, "Failure in making report")
        }

        // View and toast work must happen on the main thread, so it is posted there instead of
        // running on the worker.
        receiver.uiThread {
            // Cleared on every path, including after an exception.
            activity.isReportRunning = false

            if (activity.isReportRequested) {
                if (reportReady.element) {
                    val toast = Toast.makeText(activity, "Avataan web selainta", Toast.LENGTH_SHORT)
                    toast.show()
                    AppLogger.info("html report ready at " + (System.currentTimeMillis() - start) + " ms")
                    activity.launchReportBrowser(activity.reportUrl!!)
                } else {
                    AppLogger.error("html report generation failed")
                    activity.showError("Web raportin teko epäonnistui")
                }
                // Visibility changes only when a report was requested; otherwise the views are
                // left as they are.
                activity.getProgressBar()?.visibility = View.GONE
                activity.getReportLayout()?.visibility = View.VISIBLE
            }
        }
    }
}
