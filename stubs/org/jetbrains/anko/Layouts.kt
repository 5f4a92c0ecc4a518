// Replacement for the members of Anko (org.jetbrains.anko, not served) that the app calls:
// the view DSL (layouts, text views, edit texts, check boxes, buttons, radio groups), its view
// factories and internals, and the dimension and property helpers.
package org.jetbrains.anko

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import org.jetbrains.anko.internals.AnkoInternals

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * A ViewManager that is no view: it keeps the one view added to it (a dialog's content).
 */
class AnkoContext(val ctx: Context) : ViewManager {
    var view: View? = null

    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        this.view = view
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {}

    override fun removeView(view: View) {
        if (this.view == view) this.view = null
    }
}

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent): T {
        layoutParams = LinearLayout.LayoutParams(width, height)
        return this
    }
}

open class _RadioGroup(ctx: Context) : RadioGroup(ctx)

object `$$Anko$Factories$CustomViews` {
    val VERTICAL_LAYOUT_FACTORY = { ctx: Context -> _LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL } }
}

object `$$Anko$Factories$Sdk15View` {
    val TEXT_VIEW = { ctx: Context -> TextView(ctx) }
    val EDIT_TEXT = { ctx: Context -> EditText(ctx) }
    val CHECK_BOX = { ctx: Context -> CheckBox(ctx) }
    val BUTTON = { ctx: Context -> Button(ctx) }
}

object `$$Anko$Factories$Sdk15ViewGroup` {
    val LINEAR_LAYOUT = { ctx: Context -> _LinearLayout(ctx) }
    val RADIO_GROUP = { ctx: Context -> _RadioGroup(ctx) }
}

/**
 * Makes a view in the manager's context, lets init set it up, and adds it to the manager.
 */
inline fun <T : View> ViewManager.ankoView(factory: (Context) -> T, theme: Int, init: T.() -> Unit): T {
    val view = factory(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit): _LinearLayout =
    ankoView(`$$Anko$Factories$CustomViews`.VERTICAL_LAYOUT_FACTORY, 0, init)

inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): _LinearLayout =
    ankoView(`$$Anko$Factories$Sdk15ViewGroup`.LINEAR_LAYOUT, 0, init)

fun ViewManager.textView(): TextView = textView {}

inline fun ViewManager.textView(init: TextView.() -> Unit): TextView =
    ankoView(`$$Anko$Factories$Sdk15View`.TEXT_VIEW, 0, init)

fun ViewManager.textView(text: CharSequence?): TextView = textView { this.text = text }

fun ViewManager.editText(): EditText = editText {}

inline fun ViewManager.editText(init: EditText.() -> Unit): EditText =
    ankoView(`$$Anko$Factories$Sdk15View`.EDIT_TEXT, 0, init)

fun ViewManager.checkBox(): CheckBox = ankoView(`$$Anko$Factories$Sdk15View`.CHECK_BOX, 0) {}

fun ViewManager.button(text: CharSequence?): Button = ankoView(`$$Anko$Factories$Sdk15View`.BUTTON, 0) { this.text = text }

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun View.dip(value: Int): Int = context.dip(value)

var View.padding: Int
    get() = paddingLeft
    set(v) = setPadding(v, v, v, v)

var View.leftPadding: Int
    get() = paddingLeft
    set(v) = setPadding(v, paddingTop, paddingRight, paddingBottom)

var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)
