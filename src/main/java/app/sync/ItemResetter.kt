/*
 * Hands an item to the manager's state update with a null state. A non-ProsItem argument throws
 * ClassCastException.
 */
package app.sync

class ItemResetter(private val owner: ProsManager) {
    fun resetItem(obj: ProsObj) {
        owner.updateItemState(obj as ProsItem, null)
    }
}
