/*
 * Click listener that calls menuHelp on its settings for any click.
 */
package com.telrilio.pros.Activities

import android.view.View

internal class MenuHelpClickListener(val settings: UserSettings) : View.OnClickListener {
    override fun onClick(view: View?) {
       settings.menuHelp()
    }

}
