/*
 * Click listener that calls changeAccount on its settings for any click.
 */
package com.telrilio.pros.Activities

import android.view.View

internal class ChangeAccountClickListener(val settings: UserSettings) : View.OnClickListener {
    override fun onClick(view: View?) {
       settings.changeAccount()
    }

}
