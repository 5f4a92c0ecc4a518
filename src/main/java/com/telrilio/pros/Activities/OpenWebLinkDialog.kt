/*
 * Configures a dialog with a fixed title and padded message text shown while a web link opens. The
 * OK button does nothing, and the other button calls the activity's openWebLink with the stored
 * URL.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

internal class OpenWebLinkDialog(private val activity: MainActivity, private val url: String) : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        configure(alert)
    }

    fun configure(alert: AlertBuilder<DialogInterface>) {
        with(alert) {
            title = "Avataan web linkkiä"
            customView {
                verticalLayout {
                    padding = dip(24)
                    textView {
                        text = "Odota selaimen käynnistymistä"
                    }
                    // Though called inside the custom view block, both button calls resolve to the
                    // alert builder from the enclosing with, so they add dialog buttons, not
                    // views.
                    negativeButton("OK", CloseDialogClickListener)
                    positiveButton("Älä huomauta") {
                        activity.openWebLink(url)
                    }
                }
            }
        }
    }
}
