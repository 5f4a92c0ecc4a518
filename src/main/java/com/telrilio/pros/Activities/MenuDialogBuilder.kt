package com.telrilio.pros.Activities

import android.content.DialogInterface
import h.b.a.ya

/**
 * The dialog holds only the menu button content and sets no title.
 */
internal class MenuDialogBuilder(val activity: MainActivity) : (ya<out DialogInterface>) -> Unit {

    override fun invoke(builder: ya<out DialogInterface>) {
        h.b.a.za.a(builder, MenuButtonBuilder(this))

    }

}
