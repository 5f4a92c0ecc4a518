/*
 * Click listener that passes its menu to MasterMenu.onActionClicked, the same call as
 * MasterMenuActionClickListener.
 */
package com.telrilio.pros.Activities

import android.view.View

internal class MasterMenuActionAltClickListener(val menu: MasterMenu) : View.OnClickListener {
    override fun onClick(view: View?) {
       MasterMenu.onActionClicked(menu)
    }

}
