// Replacement for the Anko (org.jetbrains.anko, not served) internals that the view DSL and
// the app's expanded DSL code call: the context of a ViewManager, a themed context, addView.
package org.jetbrains.anko.internals

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import org.jetbrains.anko.AnkoContext

object AnkoInternals {
    fun getContext(manager: ViewManager): Context = when (manager) {
        is ViewGroup -> manager.context
        is AnkoContext -> manager.ctx
        else -> throw IllegalArgumentException("$manager is not a known ViewManager")
    }

    fun wrapContextIfNeeded(ctx: Context, theme: Int): Context =
        if (theme != 0) ContextThemeWrapper(ctx, theme) else ctx

    fun addView(manager: ViewManager, view: View) {
        if (manager is ViewGroup) manager.addView(view) else manager.addView(view, null)
    }
}
