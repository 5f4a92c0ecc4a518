/*
 * Configures an alert with only a custom view from MenuButtonBuilder, which reaches the activity
 * through this.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

internal class MenuDialogBuilder(val activity: MainActivity) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.customView(MenuButtonBuilder(this))

    }

}
