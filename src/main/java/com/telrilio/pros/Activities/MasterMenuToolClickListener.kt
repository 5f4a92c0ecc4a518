/*
 * Click listener that calls onToolClicked on its menu for any click.
 */
package com.telrilio.pros.Activities

import android.view.View

internal class MasterMenuToolClickListener(val menu: MasterMenu) : View.OnClickListener {
    override fun onClick(view: View?) {
       menu.onToolClicked()
    }

}
