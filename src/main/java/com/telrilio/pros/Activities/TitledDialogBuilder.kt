/*
 * Sets only the title and a message padded by 24 dip on the builder; unlike the other builders
 * here, it adds no buttons.
 */
package com.telrilio.pros.Activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

internal class TitledDialogBuilder(val title: String, val message: String, val action:()->Unit) {
    fun buildDialog(builder: AlertBuilder<DialogInterface>) {
        builder.apply {
            this.title = this@TitledDialogBuilder.title

            customView {
                verticalLayout {
                    // dip converts 24 density-independent units to pixels for the current screen.
                    padding = dip(24)
                    textView(this@TitledDialogBuilder.message)
                }
            }
        }
    }
}
