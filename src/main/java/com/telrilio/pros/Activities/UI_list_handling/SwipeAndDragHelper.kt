package com.telrilio.pros.Activities.UI_list_handling

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.Activities.dialogs.ObservationReorder

/**
 * Drags rows up and down while dragging is on, and swipes them sideways; the contract is told of
 * each move and swipe.
 */
class SwipeAndDragHelper(private val contract: ActionCompletionContract) : ItemTouchHelper.Callback() {
    interface ActionCompletionContract {
        fun onViewMoved(oldPosition: Int, newPosition: Int)
        fun onViewSwiped(position: Int)
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        contract.onViewMoved(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = contract.onViewSwiped(viewHolder.adapterPosition)

    /** Whether a row is held for a drag or a swipe, until it is let go. */
    var isHolding = false
        private set

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) isHolding = true
    }

    /** A drop: in reordering, the items that follow a moved observation go with it. */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        isHolding = false
        (MainActivity.getSelectionListener() as? ObservationReorder)?.moveDraggedItem()
    }

    override fun isLongPressDragEnabled() = false

    override fun isItemViewSwipeEnabled() = MainActivity.isDragEnabled()
}
