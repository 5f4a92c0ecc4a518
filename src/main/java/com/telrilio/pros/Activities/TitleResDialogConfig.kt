/*
 * Sets the alert's title from a string resource through the activity and passes this config and
 * the builder to ValueDialogView for the body.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

internal class TitleResDialogConfig(val activity: MainActivity, val titleResId : Int, val message: String, val cancellable : Boolean) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.title = activity.getString(titleResId)
        builder.customView(ValueDialogView(this, builder))
    }

}
