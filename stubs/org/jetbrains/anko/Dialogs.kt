// Replacement for the members of Anko (org.jetbrains.anko, not served) that the app calls:
// the alert dialog builder and its Context.alert entry points, on android.app.AlertDialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewManager

interface AlertBuilder<out D : DialogInterface> {
    val ctx: Context
    var title: CharSequence
    var message: CharSequence
    var customView: View

    fun onCancelled(handler: (dialog: DialogInterface) -> Unit)
    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun neutralPressed(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun show(): D
}

class AndroidAlertBuilder(override val ctx: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx)

    override var title: CharSequence = ""
        set(value) { field = value; builder.setTitle(value) }
    override var message: CharSequence = ""
        set(value) { field = value; builder.setMessage(value) }
    override var customView: View = View(ctx)
        set(value) { field = value; builder.setView(value) }

    override fun onCancelled(handler: (dialog: DialogInterface) -> Unit) {
        builder.setOnCancelListener(handler)
    }

    override fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun neutralPressed(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNeutralButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): AlertDialog = builder.show()
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    AndroidAlertBuilder(this).apply { init() }

fun Context.alert(message: CharSequence, title: CharSequence? = null,
                  init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<DialogInterface> =
    AndroidAlertBuilder(this).apply {
        if (title != null) this.title = title
        this.message = message
        if (init != null) init()
    }

fun Context.alert(messageResource: Int, titleResource: Int? = null,
                  init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<DialogInterface> =
    alert(resources.getText(messageResource), titleResource?.let { resources.getText(it) }, init)

/**
 * The dialog's content, built by the DSL into a holder whose one child becomes the custom view.
 */
fun AlertBuilder<*>.customView(dsl: ViewManager.() -> Unit) {
    val holder = AnkoContext(ctx)
    holder.dsl()
    customView = holder.view!!
}

fun AlertBuilder<*>.okButton(handler: (dialog: DialogInterface) -> Unit) =
    positiveButton(android.R.string.ok, handler)

fun AlertBuilder<*>.yesButton(handler: (dialog: DialogInterface) -> Unit) =
    positiveButton(android.R.string.yes, handler)
