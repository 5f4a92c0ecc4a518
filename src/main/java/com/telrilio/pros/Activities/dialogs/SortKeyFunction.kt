/*
 * Returns the sortOrder of an object's last obs child, or the object's own sortOrder when it has
 * no obs children.
 */
package com.telrilio.pros.Activities.dialogs

import app.sync.ProsObj

internal object SortKeyFunction : Function1<ProsObj, Long> {
  override fun invoke(prevObj: ProsObj): Long {
    if (prevObj.obsObjList.isEmpty()) {
      return prevObj.obj.sortOrder
    }
    val lastObs = prevObj.obsObjList[prevObj.obsObjList.size - 1]
    return lastObs.obj.sortOrder
  }
}
