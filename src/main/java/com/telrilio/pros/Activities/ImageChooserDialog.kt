/*
 * Configures a confirm dialog for the image view: OK hands the activity's selected item to the
 * shared manager as the location picture and shows a short toast, while cancel does nothing.
 */
package com.telrilio.pros.Activities

import com.telrilio.pros.pros.sanelin.ProsApplication
import android.content.DialogInterface
import android.widget.Toast
import org.jetbrains.anko.AlertBuilder

internal class ImageChooserDialog(private val activity: ShowImageActivity) : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        configure(alert)
    }

    fun configure(alert: AlertBuilder<DialogInterface>) {
        with(alert) {
            positiveButton(android.R.string.ok) {
                // selItem is force-unwrapped, so the dialog must be shown only once the activity
                // has a selected item.
                ProsApplication.sharedManager.setLocationPicture(activity.selItem!!)
                val toast = Toast.makeText(activity, "Kuva valittu sijaintikuvaksi", Toast.LENGTH_SHORT)
                toast.show()
            }
            negativeButton(android.R.string.cancel, IgnoreDialogClickListener)
        }
    }
}
