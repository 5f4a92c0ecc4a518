package com.telrilio.pros.Activities

import android.content.DialogInterface
import h.b.a.ya

/**
 * Sets a plain-text title and adds the message body.
 */
internal class TitledMessageDialogBuilder(val title: String, val message: String) : (ya<out DialogInterface>) -> Unit {
    override fun invoke(builder: ya<out DialogInterface>) {
        val dlg = builder
        dlg.title = title
        h.b.a.za.a(dlg, MessageDialogContent(this, dlg))
    }

}
