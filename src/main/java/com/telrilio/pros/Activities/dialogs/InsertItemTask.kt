package com.telrilio.pros.Activities.dialogs

import app.sync.ProsObj
import kotlin.jvm.internal.Ref

/**
 * Appends the pending item to the list when the previous text was empty
 * and remembers whether the current text is empty
 */
internal class InsertItemTask(
    private val owner: ObsListHandler,
    private val itemRef: Ref.ObjectRef<ProsObj?>,
    private val emptyFlag: Ref.BooleanRef,
    private val text: String
) : () -> Unit {

    override fun invoke() {
        // The pending item is added only when the previous text was empty. It is then cleared, so
        // it is added once.
        if (itemRef.element != null && emptyFlag.element) {
            SelectionListener.obsPicts.getItems().add(itemRef.element!!)
            owner.updateTopPosition(itemRef.element!!)
            owner.setChildCount(owner.getChildCount() + 1)
            itemRef.element = null
        }
        // The flag is updated on every call, whether or not an item was added.
        emptyFlag.element = text.length == 0
    }
}
