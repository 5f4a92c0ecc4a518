/*
 * Pads the tile list with empty KIND_NONE tiles until the count fills a grid row.
 */
package com.telrilio.pros.Activities.UI_list_handling

import com.telrilio.pros.Activities.MainActivity
import kotlin.jvm.internal.Ref

internal class PaddingFiller(
        private val counter: Ref.IntRef,
        private val items: ArrayList<TagItem>) : Function0<Unit>
{
    override fun invoke()
    {
        // With 3 columns and a count of 4, two tiles are added and the count becomes 6. At a count
        // of 6, nothing is added.
        while (counter.element % MainActivity.columnCount != 0)
        {
            ++counter.element
            items.add(TagItem(TagViewHolder.KIND_NONE,0, 0, 0, "",
                    null, null))
        }
    }
}
