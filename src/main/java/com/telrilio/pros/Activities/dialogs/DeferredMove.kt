/*
 * Holds a user and two flags so that SelectionListener.completeMove can be run later as a
 * no-argument function.
 */
package com.telrilio.pros.Activities.dialogs

import app.sync.ProsObj

internal class DeferredMove(private val owner: SelectionListener, private val user: ProsObj, private val flagFirst: Boolean, private val flagSecond: Boolean) : Function0<Unit> {
  override fun invoke() {
    owner.completeMove(user, flagFirst, flagSecond)
  }
}
