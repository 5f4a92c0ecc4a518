/*
 * Click listener that passes its menu to the static MasterMenu.onActionClicked.
 */
package com.telrilio.pros.Activities

import android.view.View

internal class MasterMenuActionClickListener(val menu: MasterMenu) : View.OnClickListener {
    override fun onClick(view: View?) {
       MasterMenu.onActionClicked(menu)
    }

}
