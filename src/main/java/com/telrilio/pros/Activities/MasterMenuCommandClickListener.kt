/*
 * Click listener that calls onCommandClicked on its menu for any click.
 */
package com.telrilio.pros.Activities

import android.view.View

internal class MasterMenuCommandClickListener(val menu: MasterMenu) : View.OnClickListener {
    override fun onClick(view: View?) {
       menu.onCommandClicked()
    }

}
