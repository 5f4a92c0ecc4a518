/*
 * Click listener that passes its menu to the static MasterMenu.onOptionClicked.
 */
package com.telrilio.pros.Activities

import android.view.View

internal class MasterMenuOptionClickListener(val menu: MasterMenu) : View.OnClickListener {
    override fun onClick(view: View?) {
       MasterMenu.onOptionClicked(menu)
    }

}
