/*
 * Rebuilds an item's tag grid with MainActivity.columnCount columns and a fresh TagGridAdapter.
 * The shared tile list is cleared and then refilled in a fixed order: photos, padding, fields,
 * padding, lists. The list is then handed to the adapter with a click callback.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.support.v4.view.ViewCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import app.sync.ProsItem
import com.telrilio.pros.Activities.MainActivity

internal class GridRefresher(
        private val owner: ItemListAdapter,
        private val items: ArrayList<TagItem>,
        private val pictures: PhotoItemsCollector,
        private val padding: PaddingFiller,
        private val fields: FieldItemsCollector,
        private val lists: ListItemsCollector)
{
    fun populate(rcv: RecyclerView, obs: ProsItem)
    {
        // Turns off nested scrolling, so an enclosing scroll container does the scrolling.
        ViewCompat.setNestedScrollingEnabled(rcv, false)

        rcv.layoutManager = GridLayoutManager(owner.getMainActivity(), MainActivity.columnCount)
        val rcvAdapter = TagGridAdapter()
        rcv.adapter = rcvAdapter

        items.clear()
        pictures.collectPhotos(obs)
        // Each padding call rounds the tile count up to a full row, so the field block and the
        // list block each start on a new row.
        padding()
        fields.collectFields(obs)
        padding()
        lists.collectItems(obs)

        val clickHandler = ItemClickHandler(obs)
        rcvAdapter.setTagList(items, clickHandler::onItemClick)
    }
}
