/*
 * Builds the body of an Anko alert dialog: when invoked with the dialog's ViewManager, it lays out
 * one padded text describing the object and adds an "Ok" button that does nothing but close.
 */
package com.telrilio.pros.Activities

import android.view.ViewManager
import app.sync.ProsItem
import app.sync.ProsObj
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.dip
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

internal class ItemDialogBuilder(
        private val describeItem: (ProsItem) -> String,
        private val obj: ProsObj?,
        private val builder: AlertBuilder<*>
) : (ViewManager) -> Unit {
    override fun invoke(manager: ViewManager) {
        manager.verticalLayout {
            padding = dip(24)
            // obj is cast to ProsItem, so a null or non-item object throws here.
            textView(describeItem(obj as ProsItem))
        }
        builder.positiveButton("Ok") {}
    }
}
