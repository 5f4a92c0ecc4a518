/*
 * Click listener that moves RegisterActivity on to its permission check step.
 */
package com.telrilio.pros.Activities

import android.view.View

class RegisterMethodClickListener(private val activity: RegisterActivity) : View.OnClickListener {
    override fun onClick(view:View) {
        activity.continueToCheckPermissions()
    }
}
