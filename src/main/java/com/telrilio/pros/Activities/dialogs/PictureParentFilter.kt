/*
 * Predicate that accepts an item only when its positive "parent_obs" id matches an "itm_pict"
 * entry in the given list; a missing value defaults to 0 and is rejected.
 */
package com.telrilio.pros.Activities.dialogs

import app.sync.ProsObj

internal class PictureParentFilter(private val items: ArrayList<ProsObj>) : (ProsObj) -> Boolean {

    override fun invoke(item: ProsObj): Boolean {
        return isPictureChild(item)
    }

    fun isPictureChild(item: ProsObj): Boolean {
        val ownerItem = item.getLong("parent_obs", 0L)
        if (ownerItem <= 0L) return false
        val owner = items.firstOrNull { (it.id == ownerItem) && (it.type == "itm_pict") }
        if (owner == null) return false
        return true
    }
}
