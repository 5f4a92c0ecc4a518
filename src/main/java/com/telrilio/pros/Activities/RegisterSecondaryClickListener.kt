/*
 * Click listener that makes RegisterActivity check the entered code on click.
 */
package com.telrilio.pros.Activities

import android.view.View

class RegisterSecondaryClickListener(private val activity: RegisterActivity) : View.OnClickListener {
    override fun onClick(view: View){
        activity.attemptCheckCode()
    }
}
