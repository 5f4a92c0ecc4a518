/*
 * Accepts an object only if it has an original under "rearrange" whose type starts with "itm" and
 * is not itm_obs or itm_title.
 */
package com.telrilio.pros.Activities.dialogs

import app.sync.ProsObj

internal object RearrangeFilter : Function1<ProsObj, Boolean> {
  override fun invoke(obj: ProsObj): Boolean {
    val item = obj.getOriginal("rearrange") ?: return false
    val kind = item.type
    return (kind.startsWith("itm") && kind != "itm_obs"
        && kind != "itm_title")
  }
}
