/*
 * Sets the alert's title from the given string and hands the body to MessageDialogContent, which
 * shows the message and adds an Ok button.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

internal class TitledMessageDialogBuilder(val title: String, val message: String) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.title = title
        builder.customView(MessageDialogContent(this, builder))
    }

}
