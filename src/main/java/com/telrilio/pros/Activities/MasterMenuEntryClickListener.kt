package com.telrilio.pros.Activities

import android.view.View

/**
 * Forwards clicks to the menu's entry handler.
 */
internal class MasterMenuEntryClickListener(val menu: MasterMenu) : View.OnClickListener {
    override fun onClick(view: View?) {
       MasterMenu.onEntryClicked(menu)
    }

}
