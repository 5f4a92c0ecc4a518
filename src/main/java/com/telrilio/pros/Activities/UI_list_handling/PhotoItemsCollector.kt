/*
 * Appends one KIND_SINGLE tile for each tag in ProjectSearch.getChTagList() whose attribute on the
 * item is exactly "Y". Each tile carries that tag's label as its only caption and is counted.
 */
package com.telrilio.pros.Activities.UI_list_handling

import app.sync.ProjectSearch
import app.sync.ProsItem
import kotlin.jvm.internal.Ref

internal class PhotoItemsCollector(
        private val data: ProjectSearch,
        private val items: ArrayList<TagItem>,
        private val counter: Ref.IntRef)
{
    fun collectPhotos(obs: ProsItem)
    {
        var idx = 0
        for (key in ProjectSearch.getChTagList()!!.names)
        {
            val attr = key.substring(1)
            val tagCaption = data.getChTagLabel(idx)
            if (obs.getStr(attr) == "Y")
            {
                items.add(TagItem(
                        TagViewHolder.KIND_SINGLE,
                        obs.id, idx, 1, "",
                        arrayListOf(tagCaption), null))
                ++counter.element
            }
            // Skipped tags still advance idx, so each tile keeps its tag's position.
            idx++
        }
    }
}
