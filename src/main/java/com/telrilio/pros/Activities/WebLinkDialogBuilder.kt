/*
 * Sets a fixed title on the link alert and builds its body with BrowserWaitDialogBuilder, which
 * later reaches this settings and URL for its negative button.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

internal class WebLinkDialogBuilder(val settings: UserSettings, val url: String) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.title = "Avataan web linkkiä"
        builder.customView(BrowserWaitDialogBuilder(this, builder))
    }

}
