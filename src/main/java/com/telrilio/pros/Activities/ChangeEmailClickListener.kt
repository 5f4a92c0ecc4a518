package com.telrilio.pros.Activities

import android.view.View

/**
 * Click listener for changing the user's email.
 */
internal class ChangeEmailClickListener(private val owner: UserSettings) : View.OnClickListener {
    override fun onClick(v: View?) {
        // v is unused; any view wired here triggers changeEmail.
        owner.changeEmail()
    }
}
