/*
 * Singleton dialog callback that does nothing with the dialog it receives.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface

internal object NoOpCancelListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {

    }

}
