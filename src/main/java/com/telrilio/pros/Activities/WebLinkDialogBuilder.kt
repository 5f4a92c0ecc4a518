package com.telrilio.pros.Activities

import android.content.DialogInterface
import h.b.a.ya

/**
 * Titles the web-link dialog and adds the browser-wait notice for the URL.
 */
internal class WebLinkDialogBuilder(val settings: UserSettings, val url: String) : (ya<out DialogInterface>) -> Unit {
    override fun invoke(builder: ya<out DialogInterface>) {
        val dlg = builder
        dlg.title = "Avataan web linkkiä"
        h.b.a.za.a(dlg, BrowserWaitDialogBuilder(this, dlg))
    }

}
