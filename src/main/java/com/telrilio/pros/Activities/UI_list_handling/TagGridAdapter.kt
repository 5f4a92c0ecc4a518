/*
 * Adapter for a grid of tag choices built from a list of TagItem. Each item's viewType picks both
 * the layout that is inflated and the way it is bound. setTagList installs the list and the
 * callback together. Clicks then flow through TagClickListener to selectTag, which marks the
 * holder and passes its current item to the callback.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.sanelin.R

class TagGridAdapter :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until setTagList is called, so the item count is 0 before then.
     */
    private var tagList: ArrayList<TagItem>? = null
    /**
     * Always assigned in setTagList together with the list, before any item can be bound or
     * clicked.
     */
    private lateinit var callBack :(tagItem: TagItem) -> Unit

    /**
     * Items with a negative objId are marked but not reported to the callback.
     */
    fun selectTag(holder: TagViewHolder) {
        holder.checkBoxToggleCheck(true)
        if (holder.tagItem!= null && holder.tagItem!!.objId >= 0)
            callBack(holder.tagItem!!)
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // create a new view
        var layoutId = R.layout.tag_grid_rb
        // KIND_OTHER, KIND_GROUP and KIND_MULTI share the radio-button layout.
        if (viewType == TagViewHolder.KIND_NONE)
            layoutId = R.layout.obs_tag_none
        else if (viewType == TagViewHolder.KIND_SINGLE)
            layoutId = R.layout.tag_grid_txt
        else if (viewType == TagViewHolder.KIND_OTHER)
            layoutId = R.layout.tag_grid_rb
        else if (viewType == TagViewHolder.KIND_CHECKBOX)
            layoutId = R.layout.tag_grid_cb
        else if (viewType == TagViewHolder.KIND_GROUP || viewType == TagViewHolder.KIND_MULTI)
            layoutId = R.layout.tag_grid_rb
        else
            layoutId = 0

        val v = LayoutInflater.from(parent.context)
                .inflate(layoutId, parent, false)

        // return a ViewHolder
        val holder = TagViewHolder(v)
        // The listener holds the holder rather than an item, so a click reports whichever item the
        // holder was last bound to.
        v.setOnClickListener(TagClickListener(this, holder))
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return tagList!![position].viewType
    }

    // Return the size of your data set (invoked by the layout manager)
    override fun getItemCount(): Int {
        return tagList?.size ?: 0
    }

    fun setTagList(tagList: ArrayList<TagItem>, unitToCall : (tagItem: TagItem) -> Unit) {
        // The callback is set before the list is replaced and redrawn, so rebound rows always pair
        // with the matching callback.
        callBack = unitToCall
        this.tagList = tagList
        notifyDataSetChanged()
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val tagItem = tagList!![position]
        val tagViewHolder = holder as TagViewHolder
        tagViewHolder.tagItem = tagItem

        if (tagItem.showMissing)
            tagViewHolder.tagView?.background = MainActivity.missingBackground()
        else
            tagViewHolder.tagView?.background = MainActivity.normalBackground()

        // These comparisons rely on the numeric order of the KIND constants. Any type at or below
        // KIND_NONE gets blank text, and any higher type up to KIND_CHECKBOX shows its first
        // label.
        if (tagItem.viewType <= TagViewHolder.KIND_NONE) { // Show no text for none
            tagViewHolder.textView?.text = ""
        } else if (tagItem.viewType <= TagViewHolder.KIND_CHECKBOX) {
            tagViewHolder.textView?.text = tagItem.labels!![0]
        } else if (tagItem.viewType == TagViewHolder.KIND_OTHER) {
            // For KIND_OTHER, tagId indexes labels directly; an out-of-range tagId shows "-".
            if (tagItem.tagId >= 0 && tagItem.tagId < tagItem.labels!!.size) {
                if (tagViewHolder.labelView != null)
                    tagViewHolder.labelView?.text = tagItem.labels!![tagItem.tagId]
            } else
                tagViewHolder.labelView?.text = "-"

            tagViewHolder.textView?.text = tagItem.text
            tagViewHolder.iconView?.visibility = View.GONE
        } else {
            // labels[0] is the heading and the choices start at index 1. With labels [Color, Red,
            // Blue], selected 1 shows "Blue", while selected 2 fails the size-minus-one bound and
            // shows "-".
            tagViewHolder.labelView!!.text = tagItem.labels!![0]
            if (tagItem.selected >= 0 && tagItem.selected < tagItem.labels!!.size - 1)
                tagViewHolder.textView?.text = tagItem.labels!![tagItem.selected + 1]
            else
                tagViewHolder.textView?.text = "-"
            // Icons are indexed by selected with no offset, unlike the labels.
            if (tagItem.icons != null && tagItem.selected >= 0 && tagItem.selected < tagItem.icons.size) {
                tagViewHolder.iconView!!.setImageResource(tagItem.icons[tagItem.selected])
                tagViewHolder.iconView!!.visibility = View.VISIBLE
            } else
                tagViewHolder.iconView!!.visibility = View.GONE
        }
        // Resets the check state on every bind so a recycled holder does not carry over an earlier
        // mark.
        tagViewHolder.checkBoxToggleCheck(false)
    }
}
