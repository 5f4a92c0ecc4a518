/*
 * Binds a list of ProsItem to one kind of rounded picture cell. setInnerobjList must run before
 * any view is created or clicked, because onCreateViewHolder, bindObs2Pict and handleClick
 * dereference the activity and selection listener with !!. Each bind installs a click listener
 * that routes back to handleClick. It then loads the item's thumbnail through Picasso, or a wait
 * drawable when there is no thumbnail or loading setup fails.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.Activities.dialogs.SelectionListener
import app.sync.ProsItem
import app.sync.ProsObj
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import com.squareup.picasso.Picasso
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import java.io.File

class InnerListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val radius = 12
    val margin = 0;
    val transformation = RoundedCornersTransformation(radius, margin)

    private var objList: ArrayList<ProsItem>? = null
    /**
     * Written into every image's tag on binding, so all rows share the value last passed to
     * setInnerobjList.
     */
    private var obsId : Long = 0
    var mMainActivity: MainActivity? = null
    var mSelectionListener : SelectionListener? = null

    /**
     * Passes obj to the selection listener and always returns true.
     */
    fun handleClick(holder: InnerImageViewHolder, obj: ProsObj): Boolean {
        mSelectionListener!!.onObjectSelected(obj)
        return true
    }


    companion object {
        /**
         * The only view type; getItemViewType returns it for every position, so the else branches
         * below that throw are reached only for other types.
         */
        private var innerType: Int = 1001
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            innerType ->  {
                    val itemView = mMainActivity!!.layoutInflater.inflate(R.layout.inner_recycle_picture_item,parent,false);
                    return InnerImageViewHolder(itemView, mSelectionListener)
            }
            else -> throw Error("Unknown INNER type $viewType")
        }
    }

    override fun getItemViewType(position: Int): Int {
        return innerType
    }


    /**
     * Returns the object's "UI" original when getOriginal gives one, else the object itself.
     */
    fun getOriginalForUi(rObj: ProsObj): ProsObj {
        return rObj.getOriginal("UI") ?: rObj
    }

    fun bindObs2Pict(holder: InnerImageViewHolder, item: ProsItem, obsId: Long) {
        // Thumbnail path, LRU stamp and the active check use this UI original, while hasThumbnail
        // below is asked about the item itself.
        val obs = getOriginalForUi(item) as ProsItem
        val innerImage = holder.innerImage
        // Set before the active check, so hidden images carry the tag too.
        innerImage.tag = obsId

        if (!obs.isActive()) {
            innerImage.visibility = View.GONE
            return;
        }

        // Needed because recycled holders may still be GONE from an earlier inactive item.
        innerImage.visibility = View.VISIBLE

        // Stays false when there is no thumbnail or the thumbnail setup throws; either case
        // selects the wait image below.
        var imageOk = false

        // thumb image using
        if (mMainActivity!!.hasThumbnail(item)) {
            try {
                obs.updateThumUsedForLRU()
                val pic = Picasso.get().load(File(obs.localThumpNailPathName()))
                pic.fit()
                pic.centerCrop()
                pic.transform(transformation)
                // Picasso loads asynchronously, so the catch covers only setup errors; a failed
                // file load does not reach the fallback.
                pic.into(innerImage)
                imageOk = true
            } catch (e: Exception) {
                AppLogger.error("Failed to set picture by " + obs)
            }
        }

        if (!imageOk) {
            try {
                val pic = Picasso.get().load(R.drawable.wait)
                pic.transform(transformation)
                pic.into(innerImage)
            } catch (e: Exception) {
                AppLogger.error("Failed to set img wait picture " + obs)
                e.printStackTrace()
            }
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val lstType = getItemViewType(position)
        val item = objList!![position]


        // Replaced on every bind so a recycled row reports its current item.
        holder.itemView.setOnClickListener(InnerItemClickListener(this,holder,item))

        try {
            when (lstType) {
                 innerType -> {
                     // Exceptions, including a failed cast, are logged and not rethrown; the Error
                     // from the else branch is not an Exception and passes through this catch.
                     val holderLoc = holder as InnerImageViewHolder
                     bindObs2Pict(holderLoc, objList!![position], obsId)
                 }
                else ->     throw Error("Invalid inner view type $lstType for $item")
            }
        } catch (e: Exception) {
            AppLogger.error("Wrong view type LST_TYPE: $lstType holderClass: ${holder.javaClass}")
            AppLogger.error("Wrong view type obj: $item")
            AppLogger.logException(e, "Inner:onBindViewHolder")
        }
    }

    override fun getItemCount(): Int {
        // 0 until setInnerobjList has supplied a list.
        return objList?.size ?: 0
    }

    fun setInnerobjList(mainActivity: MainActivity, objList: ArrayList<ProsItem>, selectionListener : SelectionListener, obsId: Long) {
        this.mMainActivity = mainActivity
        this.objList = objList
        this.obsId = obsId
        this.mSelectionListener = selectionListener
        // Rebinds every row, so a new obsId reaches all image tags.
        notifyDataSetChanged()
    }
}
