/*
 * Stateless dialog button handler whose invoke intentionally takes no action.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface

internal object NoopDialogClickListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // no action needed
    }

}
