/*
 * Click listener that starts a registration attempt in RegisterActivity on any click.
 */
package com.telrilio.pros.Activities

import android.view.View

class RegisterPrimaryClickListener(private val activity: RegisterActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.attemptRegister()
    }
}
