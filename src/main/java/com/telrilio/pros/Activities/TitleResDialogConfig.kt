package com.telrilio.pros.Activities

import android.content.DialogInterface
import h.b.a.ya

/**
 * Sets the dialog title from a string resource, resolved through the activity each time it runs.
 */
internal class TitleResDialogConfig(val activity: MainActivity, val titleResId : Int, val message: String, val cancellable : Boolean) : (ya<out DialogInterface>) -> Unit {
    override fun invoke(builder: ya<out DialogInterface>) {
       val dlg = builder
        dlg.title = activity.getString(titleResId)
        h.b.a.za.a(dlg, ValueDialogView(this, dlg))
    }

}
