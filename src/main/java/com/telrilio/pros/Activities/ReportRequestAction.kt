/*
 * Builds an HTML report through the activity's report generator and stores it in the activity's
 * htmlReport field, then tells the user the outcome on the UI thread. The constructor fixes the
 * start time and which sections go into the report. generateReport takes the context of an Anko
 * doAsync block, so generation runs off the UI thread and uiThread hands control back.
 */
package com.telrilio.pros.Activities

import android.widget.Toast
import com.telrilio.pros.utils.AppLogger
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class ReportRequestAction(
        private val activity: MainActivity,
        private val startTime: Long,
        private val sendWebLink: Boolean,
        private val includeTitles: Boolean,
        private val includeNotes: Boolean,
        private val includeTables: Boolean,
        private val includeComments: Boolean,
        private val includeLinks: Boolean
    ) {

        fun generateReport(receiver: AnkoAsyncContext<MainActivity>) {
            // Taken before generation so the logged time covers only report building.
            val timeBeforeGenerateHtmlReport = System.currentTimeMillis()
            // The result is stored, not returned, and an empty string marks failure. If
            // prosService is null, a null file transfer manager is passed.
            activity.htmlReport = activity.reportGenerator().generateHtmlReport(
                activity.applicationContext,
                startTime,
                activity.prosService?.getFileTransferManager(),
                sendWebLink,
                includeTitles,
                includeNotes,
                includeTables,
                includeComments,
                includeLinks
            )

            // Toasts and error dialogs must run on the main thread.
            receiver.uiThread {
                if (activity.htmlReport != "") {
                    val timeAfterGenerateHtmlReport = System.currentTimeMillis()
                    AppLogger.info("report generated ${timeAfterGenerateHtmlReport - timeBeforeGenerateHtmlReport} ms")
                    // With a web link the user is told it will arrive by email shortly. Otherwise
                    // a numbering request was sent.
                    if(sendWebLink) {
                        Toast.makeText(
                                activity,
                                "Hetken päästä web-linkki sähköpostissa", Toast.LENGTH_SHORT
                        ).show();
                    }
                    else {
                        Toast.makeText(
                                activity,
                                "Numerointipyyntö lähetetty", Toast.LENGTH_SHORT
                        ).show();
                    }
                }
                else {
                    // The message asks the user to check the network connection and try again
                    // later.
                    val errorTxt = "Web raportin teko epäonnistui - tarkista nettiyhteys ja yritä myöhemmin uudelleen"
                    AppLogger.error("html report generation failed")
                    activity.showError(errorTxt)
                }
            }
        }
    }
