/*
 * A click listener that dismisses the given ItemActionDialog on any click.
 */
package com.telrilio.pros.Activities.dialogs2

import android.view.View

internal class DismissClickListener(private val fragment: ItemActionDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        fragment.dismiss()
    }
}
