/*
 * Builds the recipient dialog for sending a report, with a fixed sender row, two optional address
 * rows and a message box. Each editable widget is registered with MainActivity, which reads it
 * back through its getters, and is preloaded from stored flags and text under keys such as email1b
 * and email1. The positive button clears the report fields, then either reports a missing id or
 * calls sendReport with flags taken from the report type.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface
import android.text.InputType
import android.widget.Toast
import com.telrilio.pros.utils.AppLogger
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.checkBox
import org.jetbrains.anko.customView
import org.jetbrains.anko.editText
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

internal class ReportRecipientsDialogBuilder(
    private val activity: MainActivity,
    private val reportId: Long,
    private val mode: MainActivity.ReportType,
) {
    fun buildReportDialog(builder: AlertBuilder<DialogInterface>) {

        builder.apply {
            title = "Raportin vastaanottaja(t)"
            customView {
                verticalLayout {
                    textView("Tarkista ja valitse sähköpostiosoitteet.")

                    // Sender's own address, always included
                    linearLayout {
                        // Checked and disabled, so the sender's address cannot be deselected.
                        val cb1 = checkBox()
                        val fv = textView()
                        cb1.isChecked = true
                        cb1.isClickable = false
                        cb1.isEnabled = false
                        fv.text = UserSettings.getSenderEmail()
                    }

                    linearLayout {
                        // Registration comes first, because the getters inside the apply block
                        // read the widget that was just registered.
                        activity.registerCheckBox(checkBox())
                        activity.registerEditText(editText { inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }).apply {
                            activity.getEmailCheckBox1()!!.isChecked = activity.getFlag("email1b")

                            activity.getEmailView1()!!.setText(activity.getText("email1"))
                        }
                    }

                    linearLayout {
                        activity.registerCheckBox2(checkBox())
                        activity.getEmailCheckBox2()!!.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        activity.registerEditText2(editText { inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }).apply {
                            activity.getEmailCheckBox2()!!.isChecked = activity.getFlag("email2b")

                            activity.getEmailView2()!!.setText(activity.getText("email2"))
                        }

                    }

                    textView("Viesti sähköpostiin ja kommentti jaettujen raporttien listalle")

                    activity.registerMessageEditText(editText()).apply {
                        activity.getMessageView()!!.minLines = 2
                        activity.getMessageView()!!.setText(activity.getText("email_msg"))
                    }
                }.setPadding(32, 8, 16, 8)
            }

            positiveButton("Lähetä") {
                MainActivity.clearReportFields(activity)
                // Ids below 1, such as 0, count as no report, and the fields have already been
                // cleared in either case.
                if (reportId < 1) {
                    AppLogger.error("Missing report id")
                    Toast.makeText(activity, "Hups - ei raporttia", Toast.LENGTH_SHORT).show()
                } else {
                    val testMode = false

                    // The flags follow mode: for ReportType.repair the third argument is true and
                    // the fifth is false, and for history it is the reverse.
                    activity.sendReport(reportId, testMode,
                        mode == MainActivity.ReportType.repair, true,
                        mode == MainActivity.ReportType.history, sendMustChoose = true, formRequest = false)
                }
            }

            // Cancel only resets the sending flag and leaves the report fields as they are.
            negativeButton("Peru") {
                activity.setSending(false)
            }
        }
    }
}
