/*
 * Shows location picture objects in a RecyclerView, each row holding a thumbnail and a title.
 * Tapping a row goes through LocationPictureClickListener to handleClick, which asks the main
 * activity to open that object by id. Binding reads activity state and the thumbnail path from the
 * item's "UI" original but takes the title from the item itself. The thumbnail is loaded from a
 * local file through Picasso when the main activity reports one is available; otherwise a wait
 * drawable is shown.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import app.sync.ProsItem
import app.sync.ProsObj
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import com.squareup.picasso.Picasso
import java.io.File

class LocationPicturesAdapter(val mMainActivity: MainActivity,
                              val objList: ArrayList<ProsObj>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Always reports the click as handled once the object has been passed on to be opened.
     */
    fun handleClick(obj: ProsObj): Boolean {
        mMainActivity.openObject(obj.id)
        return true
    }

    /**
     * Returns the object itself when it has no "UI" original, so callers never get null.
     */
    fun getOriginalForUi(rObj: ProsObj): ProsObj {
        val orig = rObj.getOriginal("UI")
        if (orig != null) {
            return orig
        }
        return rObj
    }

    companion object {
        /**
         * The single view type shared by every row; getItemViewType returns it for all positions,
         * and onBindViewHolder checks against it.
         */
        private var viewType = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = mMainActivity.getLayoutInflater()
        val itemView = inflater.inflate(R.layout.location_picture_item, parent, false)
        return LocationPictureViewHolder(itemView)
    }

    override fun getItemViewType(position: Int): Int {
        return viewType
    }

    fun bindPictureObj(holder: LocationPictureViewHolder, item: ProsItem) {
        // Assumes the "UI" original of an item is also a ProsItem.
        val pics = getOriginalForUi(item) as ProsItem

        var setView = false
        val imageWidget = holder.imageView
        // An inactive original only hides the image, so a recycled holder keeps whatever title it
        // showed before.
        if (!pics.isActive()) {
            imageWidget.visibility = View.GONE
        } else {
            // Empty text and the "?#?" marker both get the fixed default title.
            if (item.text == "" || item.text == "?#?")
                holder.titleView.text = "Sijaintikuva"
            else
                holder.titleView.text = item.text

            imageWidget.visibility = View.VISIBLE
            if (mMainActivity.isThumbnailAvailable(item)) {

                try {
                    // Marks the thumbnail as recently used before loading it.
                    pics.updateThumUsedForLRU()
                    Picasso.get().load(File(pics.localThumpNailPathName())).fit().centerCrop().into(imageWidget)
                    setView = true
                } catch (e: Exception) {
                    AppLogger.error("Failed to set loc pict $pics")
                }

            }
            // Still false when no thumbnail is available or loading it threw, so the wait drawable
            // covers both cases.
            if (!setView) {
                try {
                    Picasso.get().load(R.drawable.wait).into(imageWidget)
                } catch (e: Exception) {
                    AppLogger.error("Failed to set loc pict img wait picture $pics")
                    e.printStackTrace()
                }

            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        val obj =  objList[position]

        // A fresh listener is set on each bind, so a recycled row opens the object now at its
        // position.
        holder.itemView.setOnClickListener(LocationPictureClickListener(this, obj))

        try {
            if (viewType == LocationPicturesAdapter.viewType) {
                bindPictureObj(holder as LocationPictureViewHolder, objList[position] as ProsItem)
            } else {
                throw Error("Invalid inner view type " + viewType + " for " + obj)
            }
        } catch (e: Exception) {
            AppLogger.error("Wrong view xx LST_TYPE: $viewType holderClass: ${holder::class.java}")
            AppLogger.error("Wrong view xx obj: $obj")
            AppLogger.logException(e, "Location pictures adapter")
        }

    }

    override fun getItemCount(): Int {
        return objList.size
    }

}
