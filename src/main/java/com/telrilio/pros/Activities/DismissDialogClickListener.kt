/*
 * Menu button handler that clears the main activity's menu and then dismisses its current dialog,
 * which must be non-null.
 */
package com.telrilio.pros.Activities

import android.view.View

internal class DismissDialogClickListener(private val parent: MenuButtonBuilder) : View.OnClickListener {
    override fun onClick(view: View?) {
        MainActivity.clearMenu(this.parent.parent.activity)
        this.parent.parent.activity.currentDialog()!!.dismiss()
    }

}
