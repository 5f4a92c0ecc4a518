/*
 * Appends one KIND_MULTI tile for every tag in ProjectSearch.getTagList(), without filtering, and
 * counts each tile. Each tile carries the tag's labels, the item's stored index and whether the
 * current project reports the tag missing.
 */
package com.telrilio.pros.Activities.UI_list_handling

import app.sync.ProjectSearch
import app.sync.ProsItem
import com.telrilio.pros.pros.sanelin.ProsApplication
import kotlin.jvm.internal.Ref

internal class ListItemsCollector(
        private val owner: ItemListAdapter,
        private val data: ProjectSearch,
        private val items: ArrayList<TagItem>,
        private val counter: Ref.IntRef)
{
    fun collectItems(obs: ProsItem)
    {
        var idx = 0
        for (key in ProjectSearch.getTagList()!!.names)
        {
            val attr = key.substring(1)
            val tagCaption = data.getRbTagLabels(idx)
            // A missing attribute falls back to -1L, so the tile starts with index -1.
            val defaultIdx = obs.getLong(attr, -1L).toInt()
            val selectedIndexes = ProjectSearch.getStatusIcons()
            // Only the first list shows the selected indexes
            val selectedIdx = if (idx == 0) selectedIndexes else null
            // Needs a current project, and it is read again on every pass of the loop.
            val search = ProsApplication.sharedManager.currentProject!!
            val isMissing = search.isTagMissingAt(idx, obs)

            items.add(TagItem(
                    TagViewHolder.KIND_MULTI,
                    0, 0, defaultIdx, "",
                    tagCaption, selectedIdx, isMissing))
            ++counter.element
            idx++
        }
    }
}
