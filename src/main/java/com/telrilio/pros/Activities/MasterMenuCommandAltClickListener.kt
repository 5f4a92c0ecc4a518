/*
 * Click listener that calls onCommandClicked on its menu, like MasterMenuCommandClickListener.
 */
package com.telrilio.pros.Activities

import android.view.View

internal class MasterMenuCommandAltClickListener(val menu: MasterMenu) : View.OnClickListener {
    override fun onClick(view: View?) {
       menu.onCommandClicked()
    }

}
