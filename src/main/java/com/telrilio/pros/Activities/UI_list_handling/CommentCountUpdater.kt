/*
 * Callable that shows the counter's count in the holder's comment text when above zero, hides it
 * otherwise, and refreshes the counter after every call.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.view.View
import app.sync.ItemList

class CommentCountUpdater(
    private val counter: ItemList,
    private val holder: ViewHolderDate): () -> Unit {
    override fun invoke() {
        if (counter.count() > 0) {
            holder.commentsText.visibility = View.VISIBLE
            holder.commentsText.text = counter.count().toString()
        } else {
            holder.commentsText.visibility = View.INVISIBLE
        }
        counter.refresh()
    }
}
