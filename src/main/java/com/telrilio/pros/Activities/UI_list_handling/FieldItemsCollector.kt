/*
 * Appends one KIND_OTHER tile for each text tag that has a value on the item, carrying that value.
 * Each added tile also increments the shared counter.
 */
package com.telrilio.pros.Activities.UI_list_handling

import app.sync.ProjectSearch
import app.sync.ProsItem
import kotlin.jvm.internal.Ref

internal class FieldItemsCollector(
        private val data: ProjectSearch,
        private val items: ArrayList<TagItem>,
        private val counter: Ref.IntRef)
{
    fun collectFields(obs: ProsItem)
    {
        var idx = 0
        for (key in ProjectSearch.getTxtTagList()!!.names)
        {
            // Drops the first character of the tag name to get the attribute key, so each name
            // needs at least one character.
            val attr = key.substring(1)
            val tagCaption = data.getTxtTagLabel(idx)
            if (obs.getStr(attr) != "?#?")
            {
                items.add(TagItem(TagViewHolder.KIND_OTHER,
                        obs.id, idx, 0,
                        obs.getStr(attr),
                        ProjectSearch.getTxtTagValues(), null))
                ++counter.element
            }
            // Skipped tags still advance idx. With three tags and the second unset, the tiles get
            // indexes 0 and 2 and the counter grows by 2.
            idx++
        }
    }
}
