/*
 * Shows a mixed list of ProsObj rows in a RecyclerView, with one layout and view holder per row
 * kind. getItemViewType maps each object, or its "UI" original when it has one, to a numeric view
 * type using the list kind, the object's type string and its creator. onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder sends each row to a bind method for that type.
 * setobjList must run before the list is shown, because most methods dereference objList,
 * listType, mainActivity or selectionListener with !!. Clicks, menu actions, drags and swipes go
 * to the SelectionListener, and moves and swipes also change objList in place.
 */
package com.telrilio.pros.Activities.UI_list_handling

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.sync.ItemList
import app.sync.NoteItem
import app.sync.ProjectSearch
import app.sync.ProsItem
import app.sync.ProsObj
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.Activities.dialogs.SelectionListener
import com.telrilio.pros.Activities.dialogs2.ItemActionDialog
import com.telrilio.pros.pros.sanelin.ProsApplication
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger
import com.telrilio.pros.utils.SystemInfo
import com.squareup.picasso.Picasso
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.jetbrains.anko.textColor

/**
 * Also receives move and swipe callbacks from SwipeAndDragHelper through ActionCompletionContract,
 * and applies them to objList.
 */
class ItemListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SwipeAndDragHelper.ActionCompletionContract {
    /**
     * Holds the caller's own list, not a copy, so onViewMoved and onViewSwiped reorder and shrink
     * the caller's data.
     */
    private var objList: ArrayList<ProsObj>? = null
    /**
     * Stays null until setTouchHelper is called, and handleLongClick dereferences it with !! when
     * the listener asks for a drag.
     */
    var touchHelper: ItemTouchHelper? = null
        private set


    /**
     * Types are tested in a fixed order: userType first, then the itemViewTypes group, whose
     * section check (4) comes after the own and other checks. Next come 400, 9, the 100 to 103
     * group and 200. Every remaining value, including projectType 210, falls through to the
     * project layout. Example: 101 inflates layout_list_report with a ViewHolderDate.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only the obs2 branch uses this helper, to configure the nested picture list.
        val recyclerSetup = RecyclerSetupAction(this)
        if (viewType == userType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_list_user, parent, false)
            return ViewHolderEmail(view)
        }

        if (itemViewTypes.contains(viewType)) {
            if (viewType == obsItemType) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_list_obs, parent, false)
                return MinimalViewHolder(view)
            }
            if (viewType == obs2Type) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_list_obs2, parent, false)
                val obs2Holder = ListItemViewHolder(view)
                // All nested picture lists share one pool, so their child views can be reused
                // across different rows.
                obs2Holder.innerRecycler.setRecycledViewPool(innerViewPool)
                recyclerSetup.configure(obs2Holder.innerRecycler)
                return ListItemViewHolder(view)
            }
            if (viewType == obsExpandedType) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_list_obs_expanded, parent, false)
                return ViewHolderObsExpanded(view)
            }

            if (viewType == ownItemType) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_list_itm_own, parent, false)
                return DateViewHolder(view)
            }
            if (viewType == otherItemType) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_list_itm_other, parent, false)
                return DateViewHolder(view)
            }
            if (sectionViewTypes.contains(viewType)) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_list_section, parent, false)
                return ViewHolderDetails(view)
            }
            // Only reachable for a value in itemViewTypes that none of the checks above handle.
            throw Error("Unknown ITEM_TYPE $viewType")
        } else if (viewType == newReportType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_list_new_list, parent, false)
            return FlaggedViewHolder(view)
        } else if (viewType == newItemType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_list_itm_new, parent, false)
            return FlaggedViewHolder(view)
        } else if (listViewTypes.contains(viewType)) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_list_report, parent, false)
            return ViewHolderDate(view)
        } else if (viewType == mainProjectType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_list_main_project, parent, false)
            return PlusMinusViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_list_project, parent, false)
            return ViewHolderComment(view)
        }
    }


    /**
     * Requires setobjList to have run, since objList is read with !!.
     */
    override fun getItemViewType(position: Int): Int {
        return getItemViewTypeByObj(objList!![position])
    }

    /**
     * Click listeners are set again on every bind because a recycled holder still carries the
     * listeners of its previous object.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        val obj = objList!![position]
        holder.itemView.setOnClickListener(ObjActionClickListener(this, obj))
        // Every holder class made in onCreateViewHolder must be an ItemViewHolder. This cast sits
        // outside the try block, so a failure here is not caught.
        val commonHolder = holder as ItemViewHolder
        holder.itemView.setOnLongClickListener(ObjLongClickListener(this, commonHolder, obj))
        // The drag handle is only wired while dragging is enabled globally. Otherwise a recycled
        // holder keeps any touch listener it was given before.
        if (MainActivity.isDragEnabled()) {
            setStartDragging(commonHolder, holder, obj)
        }

        // A mismatch between view type, holder class and object class is caught here and logged.
        // The row then keeps whatever content it had from an earlier bind.
        try {
            if (viewType == obsItemType)
                bindObsView(holder as MinimalViewHolder, objList!![position] as ProsItem)
            else if (viewType == obs2Type)
                bindObs2View(holder as ListItemViewHolder, objList!![position] as ProsItem)
            else if (viewType == obsExpandedType)
                bindObsExpandedView(holder as ViewHolderObsExpanded, objList!![position] as ProsItem)
            else if (viewType == userType)
                bindUserView(holder as ViewHolderEmail, objList!![position] as ProsItem)
            else if (sectionViewTypes.contains(viewType))
                bindSectionView(holder as ViewHolderDetails, objList!![position])
            else if (itemViewTypes.contains(viewType))
                bindItemView(viewType, holder as DateViewHolder, objList!![position] as ProsItem)
            else if (listViewTypes.contains(viewType))
                bindListView(holder as ViewHolderDate, objList!![position] as ItemList)
            else if (viewType == newReportType)
                bindNewView(holder as FlaggedViewHolder, objList!![position])
            else if (viewType == newItemType)
                bindNewItmView(holder as FlaggedViewHolder, objList!![position])
            else if (viewType == mainProjectType)
                bindMainProjectView(holder as PlusMinusViewHolder, objList!![position] as NoteItem)
            else
                bindProjectView(holder as ViewHolderComment, objList!![position] as ProjectSearch)
        } catch (e: Exception) {
            AppLogger.error("Wrong view type LST_TYPE: " + viewType + " holderClass: " + commonHolder.javaClass)
            AppLogger.error("Wrong view type obj: " + obj)
            AppLogger.logException(e, "ItemListAdapter")
        }
    }

    fun bindNewView(holder: FlaggedViewHolder, obj: ProsObj) {
        holder.title.text = obj.text
    }

    fun bindNewItmView(holder: FlaggedViewHolder, obj: ProsObj) {
        holder.title.text = obj.text
        // Only the "new item" row reacts to a tap on its icon. The "new report" row in bindNewView
        // sets only its title.
        holder.icon.setOnClickListener(NewItemClickListener(this, holder, obj))
    }

    /**
     * Pinned projects show "-" in the pinned colour, and unpinned ones show "+" in the unpinned
     * colour. The title is always upper-cased.
     */
    fun bindMainProjectView(holder: PlusMinusViewHolder, mProj: NoteItem) {
        holder.title.text = mProj.text.toUpperCase()
        if (mProj.pinned) {
            holder.plusMinusView.text = "-"
            holder.title.textColor = MainActivity.getPinnedColor()
            holder.plusMinusView.textColor = MainActivity.getPinnedColor()

        } else {
            holder.plusMinusView.text = "+"
            holder.title.textColor = MainActivity.getUnpinnedColor()
            holder.plusMinusView.textColor = MainActivity.getUnpinnedColor()
        }
    }

    /**
     * The row is highlighted only when a current project exists and its id equals this object's
     * id. The badge updater runs last, after the title is set.
     */
    fun bindProjectView(holder: ViewHolderComment, obj: ProjectSearch) {
        val badgeUpdater = BadgeUpdater(obj, holder)
        if (listType == ListKind.eItems) {
            holder.menuIcon.visibility = View.GONE
        } else {
            holder.menuIcon.visibility = View.VISIBLE
            holder.menuIcon.setOnClickListener(CommentClickListener(this, holder, obj))
        }
        if (ProsApplication.sharedManager.currentProject != null) {
            if (ProsApplication.sharedManager.currentProject!!.id == obj.id) {
                holder.backgroundView.setBackgroundResource(R.drawable.list_selected_background)
            } else {
                holder.backgroundView.setBackgroundResource(R.drawable.list_report_background)
            }
        } else {
            holder.backgroundView.setBackgroundResource(R.drawable.list_report_background)
        }
        holder.title.text = obj.text
        badgeUpdater()
    }

    /**
     * Works like bindProjectView, but compares against currentList, hides the date line and shows
     * the report id through getDisplayTextWithOptionalReportId.
     */
    fun bindListView(holder: ViewHolderDate, obj: ItemList) {
        val commentCountUpdater = CommentCountUpdater(obj, holder)
        if (listType == ListKind.eItems) {
            holder.menuIcon.visibility = View.GONE
        } else {
            holder.menuIcon.visibility = View.VISIBLE
            holder.menuIcon.setOnClickListener(ListMenuClickListener(this, holder, obj))
        }

        if (ProsApplication.sharedManager.currentList != null) {
            if (ProsApplication.sharedManager.currentList!!.id == obj.id) {
                holder.backgroundView.setBackgroundResource(R.drawable.list_selected_background)
            } else {
                holder.backgroundView.setBackgroundResource(R.drawable.list_report_background)
            }
        } else {
            holder.backgroundView.setBackgroundResource(R.drawable.list_report_background)
        }
        holder.title.text = getDisplayTextWithOptionalReportId(obj)
        holder.menuIcon.setOnClickListener(ListMenuClickListener(this, holder, obj))
        holder.dateText.visibility = View.GONE
        commentCountUpdater()
    }

    /**
     * In user-admin lists the plain text is returned. Otherwise a "rep_ind" value of "?#?" is
     * treated as absent, and "lst" objects then get three leading spaces. Example: rep_ind "12"
     * and text "Roof" give "12: Roof".
     */
    fun getDisplayTextWithOptionalReportId(obj: ProsObj): String {
        if (listType == ListKind.eUserAdmin) {
            return obj.text
        }

        val repId = obj.getStr("rep_ind")
        if (repId == "?#?") {
            return if (obj.type == "lst") {
                "   " + obj.text
            } else {
                obj.text
            }
        }

        return "$repId: ${obj.text}"
    }


    /**
     * Text, date and picture come from the "UI" original, while the type icon and the click
     * listener use the list object itself.
     */
    fun bindItemView(viewType: Int, holder: DateViewHolder, listItem: ProsItem) {
        val itm = getOriginalForUi(listItem) as ProsItem
        val isPending = itm.isProcessingPending
        holder.dateView.visibility = View.VISIBLE
        // A missing "updated_ms" falls back to 0 before formatting, and the creator is appended
        // after a space.
        val ts = SystemInfo.formatTimestamp(itm.getLong("updated_ms", 0L), false)
        val createdBy = itm.getCreatedBy()
        holder.dateView.text = ts + " " + createdBy
        setItemText(holder.title, itm, isPending)
        setItemPicture(holder, itm)
        setItemTypeIcon(holder, listItem)


        // Rows in a rearrangeable list hide the side icons, so their click action is not offered
        // there.
        if (isRearrangeList()) {
            holder.verticalIconsView.visibility = View.GONE
        } else {
            holder.verticalIconsView.visibility = View.VISIBLE
            holder.verticalIconsView.setOnClickListener(ItemClickListener(this, holder, listItem))
        }

        if (viewType == ownItemType) {
            holder.backgroundView.setBackgroundResource(R.drawable.list_itm_background_own)
        } else {
            holder.backgroundView.setBackgroundResource(R.drawable.list_itm_background)
        }

    }

    /**
     * For pictures the text depends on "photo_state", with "compress" showing a fixed in-progress
     * label. A pending non-picture item shows the speech-to-text wait string instead of its text.
     */
    fun setItemText(tv: TextView, itm: ProsItem, isPending: Boolean) {
        var description = shortenString(itm.text)
        if (itm.isPicture()) {
            val state = itm.getStr("photo_state")
            when {
                "ok".contains(state) ->
                    description = ""
                "compress".contains(state) -> description = "Pakataan.."
            }
        } else if (isPending) {
            description = mainActivity!!.getString(R.string.txt_wait_speech_to_text)
        }
        // Text that ends up empty or "?#?" hides the view. Font size is applied only when the text
        // is shown.
        if (description.length < 1 || description == "?#?") {
            tv.visibility = View.GONE
        } else {
            tv.text = description
            itm.setFontSize(tv)
            tv.visibility = View.VISIBLE
        }
    }


    /**
     * When a thumbnail exists, it is loaded from its local file and its use is recorded for LRU.
     * Otherwise the wait drawable is shown. Both go through the same rounded-corner
     * transformation, and load errors are only logged.
     */
    fun setItemPicture(holder: DateViewHolder, itm: ProsItem) {
        if (itm.isPicture()) {
            if (mainActivity!!.isThumbnailAvailable(itm)) {
                itm.updateThumUsedForLRU()

                holder.pictureView.visibility = View.VISIBLE
                try {
                    Picasso.get()
                            .load(File(itm.localThumpNailPathName()))
                            .fit()
                            .centerInside()
                            .transform(transformation)
                            .into(holder.pictureView)
                } catch (e: Exception) {
                    AppLogger.error("Failed to set list picture for ${itm}, file ${itm.localThumpNailPathName()}")
                    e.printStackTrace()
                }

            } else {
                holder.pictureView.visibility = View.VISIBLE
                try {
                    Picasso.get()
                            .load(R.drawable.wait)
                            .fit()
                            .centerInside()
                            .transform(transformation)
                            .into(holder.pictureView)
                } catch (e: Exception) {
                    AppLogger.error("Failed to set list picture for ${itm}, file ${itm.localThumpNailPathName()}")
                    e.printStackTrace()
                }

            }
        } else {
            holder.pictureView.visibility = View.GONE
        }


    }

    /**
     * The icon is shown if type icons are enabled globally or a resource is resolved for an "itm"
     * object. The place icon is the default, and "itm_pict_loc" objects keep it. Example:
     * "itm_pict" with has_picture_loc "N", obj_type "itm_pict", photo_state "send" and
     * thump_compress not "Y" resolves to ic_upload.
     */
    fun setItemTypeIcon(holder: DateViewHolder, obj: ProsObj) {
        var icOk = false

        if (MainActivity.isTypeIconVisible()) {
            icOk = true
        }

        var icRes = R.drawable.hl_ic_action_place
        when (obj.type) {
            "itm_pict" -> {
                if (obj.getStr("has_picture_loc") == "Y") {
                    icRes = R.drawable.pros_loc
                } else if (obj.getStr("obj_type") == "itm_pict_loc") {
                } else if (obj.getStr("photo_state") == "ok") {
                    icRes = 0
                } else if (obj.getStr("thump_compress") == "Y") {
                    icRes = R.drawable.ic_unfold_less
                } else {
                    if (obj.getStr("photo_state") == "send") {
                        icRes = R.drawable.ic_upload
                    } else {
                        icRes = 0
                    }
                }
            }
            "itm_txt_sound" -> icRes = R.drawable.ic_action_volume_up
            "itm_sound" -> icRes = R.drawable.ic_action_volume_up
            "itm_ref" -> icRes = R.drawable.ic_link2
            "itm_pict_loc" -> {
            }
            else -> icRes = 0
        }


        // Only types starting with "itm" set the image and the new-marker. For other types the
        // icon's visibility depends only on the global flag.
        if (obj.type.startsWith("itm")) {
            if (icRes > 0) {
                holder.icon.setImageResource(icRes)
                icOk = true
            }
            if (obj.isNew) {
                holder.newIconView.visibility = View.VISIBLE
            } else {
                holder.newIconView.visibility = View.INVISIBLE
            }
            // Called after isNew has been read, so this bind still decides the marker from the
            // earlier value.
            obj.confirmNewShown()
        }
        if (icOk) {
            holder.icon.visibility = View.VISIBLE
        } else {
            holder.icon.visibility = View.GONE
        }
    }

    /**
     * The title comes from the "UI" original, while "details" and the menu listener use the list
     * object. The menu icon is visible only in user-admin lists.
     */
    fun bindSectionView(holder: ViewHolderDetails, obj: ProsObj) {
        val uiObj = getOriginalForUi(obj)
        holder.title.text = getDisplayTextWithOptionalReportId(uiObj)
        val details = obj.getStr("details")
        if (details == "?#?") {
            holder.detailsText.visibility = View.GONE
        } else {
            holder.detailsText.text = details
            holder.detailsText.visibility = View.VISIBLE
        }
        obj.confirmNewShown()
        holder.menuIcon.setOnClickListener(DetailsClickListener(this, holder, obj))
        if (listType == ListKind.eUserAdmin) {
            holder.menuIcon.visibility = View.VISIBLE
        } else {
            holder.menuIcon.visibility = View.GONE
        }
    }

    /**
     * Pending items return the wait string with no prefix. Otherwise "obs_id" followed by a colon,
     * or a single space when it is "?#?", is prepended. Example: obs_id "7" and text "Crack" give
     * "7: Crack".
     */
    fun getObsMaintext(uiObj: ProsItem): String {
        val indTxt = if (uiObj.getStr("obs_id") != "?#?") {
            "${uiObj.getStr("obs_id")}:"
        } else {
            " "
        }
        if (uiObj.isProcessingPending)
            return mainActivity!!.getString(R.string.txt_wait_speech_to_text)
        return indTxt + " " + shortenString(uiObj.text)
    }

    /**
     * Unlike getObsMaintext, the id has no colon, three spaces replace an absent id, and the text
     * is cut at 120 characters.
     */
    fun bindObsView(holder: MinimalViewHolder, listItem: ProsItem) {
        val itm = getOriginalForUi(listItem) as ProsItem
        val indTxt = if (itm.getStr("obs_id") != "?#?") {
            itm.getStr("obs_id")
        } else {
            "   "
        }
        val txt = "$indTxt ${shortenString(itm.text, 120)}"
        holder.title.text = txt
    }


    /**
     * The checks run in order, and the first match wins. In eObs lists, "itm_obs" becomes expanded
     * or obs2 depending on the list object's obsExpanded flag, not the original's. Outside eLists,
     * "lst" becomes titleType. Then comes the typeByName lookup, and finally own or other by
     * creator. Example: "lst" in an eLists list maps to 100.
     */
    fun getItemViewTypeByObj(obj: ProsObj): Int {
        var uiObj = obj.getOriginal("UI")
        if (uiObj == null) {
            uiObj = obj
        }
        val type = uiObj.type
        return if (listType == ListKind.eObs && uiObj.type == "itm_obs") {
            if (obj.obsExpanded) {
                obsExpandedType
            } else {
                obs2Type
            }
        } else if (uiObj.type == "lst" && listType != ListKind.eLists) {
            titleType
        } else if (typeByName.containsKey(type)) {
            typeByName[type]!!
        } else if (uiObj.isCreatedByMe()) {
            ownItemType
        } else {
            otherItemType
        }
    }

    // Replaces line breaks and cuts the text to maxLen characters, appending "..."
    private fun shortenString(
            text: String,
            maxLen: Int = 380
    ): String {
        // "<br>" is replaced before the length is measured. Example: a 400-character result with
        // the default limit becomes 380 characters plus "...", which is 383 in total.
        var result = text.replace("<br>", "\n")
        if (result.length > maxLen) {
            result = result.substring(0, maxLen) + "..."
        }
        return result
    }

    /**
     * The flag, enable, count and status updaters read the "UI" original, while the reference
     * badge and comment summary use the list object. All of them run after the title, menu and
     * nested pictures are set.
     */
    fun bindObs2View(holder: ListItemViewHolder, obj: ProsItem) {
        val uiItem = getOriginalForUi(obj) as ProsItem

        val flaggedUpdater = ShowIfFlaggedUpdater(uiItem, holder)
        val enabledUpdater = ShowIfEnabledUpdater(uiItem, holder)
        val statusIconUpdater = StatusIconUpdater(uiItem, obj, holder)
        val refBadgeUpdater = RefBadgeVisibilityUpdater(obj, holder)
        val countBadgeUpdater = CountBadgeUpdater(uiItem, holder)

        val commentSummaryUpdater = CommentSummaryUpdater(this, obj, holder)
        holder.title.text = getObsMaintext(uiItem)
        if (listType == ListKind.eItems) {
            holder.menuIcon.visibility = View.GONE
        } else {
            holder.menuIcon.visibility = View.VISIBLE
            holder.menuIcon.setOnClickListener(ListItemMenuClickListener(this, holder, obj))
        }

        // The nested list is hidden when there are no pictures. Otherwise its adapter, which must
        // already be an InnerListAdapter, receives the pictures, the listener and this object's
        // id.
        if (obj.obsPicts.isEmpty()) {
            holder.innerRecycler.visibility = View.GONE
        } else {
            holder.innerRecycler.visibility = View.VISIBLE
            val innerAdapter = holder.innerRecycler.getAdapter() as InnerListAdapter
            innerAdapter.setInnerobjList(mainActivity!!, obj.obsPicts, selectionListener!!, obj.id)
        }
        commentSummaryUpdater()
        // Runs even when the nested list is hidden, so the nested list's adapter must be non-null
        // for every obs2 row.
        holder.innerRecycler.adapter!!.notifyDataSetChanged()

        flaggedUpdater()
        enabledUpdater()
        statusIconUpdater()
        refBadgeUpdater()
        countBadgeUpdater()
    }

    /**
     * In eObs lists, long-pressing an observation only hides the edit state and returns false.
     * Otherwise a drag starts when the listener's long-click handler returns true, which requires
     * touchHelper to be set.
     */
    fun handleLongClick(holder: ItemViewHolder, obj: ProsObj): Boolean {
        if (listType == ListKind.eObs && obj.isObservation()) {
            mainActivity!!.hideEditState()
            return false
        }

        if (selectionListener!!.onObjLongClicked(obj)) {
            touchHelper!!.startDrag(holder)
        }
        return true
    }

    fun handleClick(obj: ProsObj): Boolean {
        selectionListener!!.onObjClicked(obj)
        return true
    }



    /**
     * Codes 1 to 7 map to the matching listener actions, and any other code does nothing. The
     * method always returns true.
     */
    fun submenuClicked(holder: ItemViewHolder, obj: ProsObj, action: Int): Boolean {
        if (action == actionAdd) {
            selectionListener!!.onActionAdd(obj)
        } else if (action == actionCopy) {
            selectionListener!!.onActionCopy(obj)
        } else if (action == actionEdit) {
            selectionListener!!.onActionEdit(obj)
        } else if (action == actionInfo) {
            selectionListener!!.onActionInfo(obj)
        } else if (action == actionMove) {
            selectionListener!!.onActionMove(obj)
        } else if (action == actionRemove) {
            selectionListener!!.onActionRemove(obj)
        } else if (action == actionShare) {
            selectionListener!!.onActionShare(obj)
        }
        return true
    }

    fun setStartDragging(
            itemHolder: ItemViewHolder,
            holder: RecyclerView.ViewHolder,
            obj: ProsObj
    ) {
        // The row's icon serves as the drag handle.
        itemHolder.icon.setOnTouchListener(RecyclerTouchListener(this, obj, holder))
    }

    /**
     * The dialog is given only the actions that checkAccess grants for "manageObj" on this object.
     */
    fun showObjectMenu(holder: ItemViewHolder, obj: ProsObj) {
        val actions = ProsApplication.sharedManager.checkAccess("manageObj", null, obj)
        ItemActionDialog.newInstance(
                mainActivity!!.supportFragmentManager,
                this, obj, holder,
                actions
        )
    }

    fun getSelectionListener(): SelectionListener? {
        return selectionListener
    }

    fun getMainActivity() = mainActivity

    /**
     * Looks for the row whose id equals the absolute value of obj.id. When there is none, or that
     * row has no "OBS marker history" original, the method returns after confirmNewShown, leaving
     * the holder as it was. currentProject must be non-null even in those cases.
     */
    fun bindObsExpandedView(holder: ViewHolderObsExpanded, obj: ProsItem) {
        val pos = getPosById(abs(obj.id))
        // This counter and the properties list are shared by every collector, so the grid
        // refresher sees the entries they all add.
        val cnt = Ref.IntRef()
        cnt.element = 0

        val store = ProsApplication.sharedManager.currentProject!!
        val properties = ArrayList<TagItem>()
        val photos_ = PhotoItemsCollector(store, properties, cnt)
        val fillers_ = PaddingFiller(cnt, properties)
        val fields_ = FieldItemsCollector(store, properties, cnt)
        val lists_ = ListItemsCollector(this, store, properties, cnt)
        val refresh_ = GridRefresher(this, properties, photos_, fillers_, fields_, lists_)

        val exp_visib_ = ExpiryVisibilityUpdater(holder)
        obj.confirmNewShown()

        if (pos < 0) {
            return
        }
        val markerForExport = objList!![pos].getOriginal("OBS marker history") ?: return

        val itm = markerForExport as ProsItem
        holder.bindObs(itm)
        holder.title.text = getObsMaintext(itm)

        if (listType == ListKind.eItems) {
            holder.menuIcon.visibility = View.GONE
        } else {
            holder.menuIcon.visibility = View.VISIBLE
            holder.menuIcon.setOnClickListener(ObsMenuClickListener(this, holder, obj))
        }
        // The highlight follows the globally selected observation id, compared with this row's id.
        if (MainActivity.getSelectedObsId() == obj.id) {
            holder.backgroundView.setBackgroundResource(R.drawable.list_selected_background)
        } else {
            holder.backgroundView.setBackgroundResource(R.drawable.list_obs2_background)
        }

        exp_visib_.updateExpiry(itm)
        refresh_.populate(holder.tagRecyclerView, itm)

    }

    fun bindUserView(holder: ViewHolderEmail, obj: ProsItem) {
        holder.title.text = obj.text
        holder.emailText.text = obj.getStr("email")
        holder.verticalIcons.setOnClickListener(ObjClickListener(this, holder, obj))
    }



    /**
     * True only in eItems lists whose current list has type "lst". In that case currentList must
     * be non-null.
     */
    fun isRearrangeList(): Boolean {
        if (listType == ListKind.eItems) {
            val itlist = ProsApplication.sharedManager.currentList!!
            if (itlist.type == "lst") {
                return true
            }
        }
        return false
    }


    /**
     * Falls back to the object itself when it has no "UI" original.
     */
    fun getOriginalForUi(rObj: ProsObj): ProsObj {
        return rObj.getOriginal("UI")
                ?: return rObj
    }

    fun setTouchHelper(touchHelper: ItemTouchHelper) {
        this.touchHelper = touchHelper
    }

    /**
     * Returns 0 before setobjList has been called.
     */
    override fun getItemCount(): Int {
        return if (objList != null) {
            this.objList!!.size
        } else {
            0
        }
    }

    /**
     * All four fields are replaced together, and then every row is redrawn.
     */
    fun setobjList(
            mainActivity: MainActivity,
            objList: ArrayList<ProsObj>,
            selectionListener: SelectionListener,
            listType: ListKind
    ) {
        this.objList = objList
        this.listType = listType
        this.mainActivity = mainActivity
        this.selectionListener = selectionListener
        notifyDataSetChanged()
    }

    /**
     * The object is removed first, so newPosition is an index in the shortened list. Example:
     * moving index 1 to 3 in [A,B,C,D,E] gives [A,C,D,B,E]. The adapter is notified before the
     * listener.
     */
    override fun onViewMoved(oldPosition: Int, newPosition: Int) {
        val movedObj = objList!![oldPosition]
        objList!!.removeAt(oldPosition)
        objList!!.add(newPosition, movedObj)
        notifyItemMoved(oldPosition, newPosition)
        selectionListener?.onObjMoved(movedObj, oldPosition, newPosition)
    }

    /**
     * The object leaves objList before the listener hears of it, and a null listener is skipped.
     */
    override fun onViewSwiped(position: Int) {
        val removedObj = objList!![position]
        objList!!.removeAt(position)
        notifyItemRemoved(position)
        selectionListener?.onObjSwiped(removedObj)
    }

    /**
     * A linear scan that returns the first match, or -1 when no object has this id.
     */
    fun getPosById(id: Long): Int {
        var pos = 0
        for (obj in objList!!) {
            if (obj.id == id) {
                return pos
            }
            pos++
        }
        return -1
    }


    /**
     * The numbers in itemViewTypes, sectionViewTypes and listViewTypes must agree with the type
     * fields below and with the values in typeByName, or onCreateViewHolder will pick the wrong
     * layout.
     */
    companion object ViewTypes {
        private var ownItemType = 1
        private var otherItemType = 2
        /**
         * Includes 4, so section rows also enter the item branch of onCreateViewHolder.
         */
        private val itemViewTypes = setOf(1, 2, 4, 3, 7, 8)
        private val sectionViewTypes = setOf(4)
        private val listViewTypes = setOf(100, 101, 102, 103)

        /**
         * Menu callers read these codes through the getters, and submenuClicked compares against
         * the same values.
         */
        private var actionAdd = 1
        private var actionCopy = 2
        private var actionEdit = 3
        private var actionInfo = 4
        private var actionMove = 5
        private var actionRemove = 6
        private var actionShare = 7

        fun getActionAdd() = actionAdd
        fun getActionCopy() = actionCopy
        fun getActionEdit() = actionEdit
        fun getActionInfo() = actionInfo
        fun getActionMove() = actionMove
        fun getActionRemove() = actionRemove
        fun getActionShare() = actionShare

        private var obsItemType = 3
        private var titleType = 4
        private var userType = 5
        private var obs2Type = 7
        private var obsExpandedType = 8
        private var newItemType = 9
        private var listType2 = 100
        private var listProjPictType = 101
        private var listSearchType = 102
        private var listOtherType = 103

        private var mainProjectType = 200
        private var projectType = 210
        private var newReportType = 400

        /**
         * "itm_title" and "itm_sect_title" share type 4. The "lst" entry is reached only in eLists
         * lists, because getItemViewTypeByObj maps "lst" to titleType everywhere else.
         */
        private val typeByName = mapOf(
                "itm_obs" to 3,
                "itm_title" to 4,
                "itm_sect_title" to 4,
                "itm_user_role" to 5,
                "lst" to 100,
                "lst_proj_pict" to 101,
                "lst_search" to 102,
                "ui_main_prj" to 200,
                "prj" to 210,
                "new_report" to 400,
                "new_itm" to 9
        )
    }

    /**
     * Null until setobjList runs, and then no ListKind comparison matches, so the bind methods
     * take their else branches.
     */
    private var listType: ListKind? = null
    private val innerViewPool = RecyclerView.RecycledViewPool()
    private val radius = 12
    private var margin = 0
    /**
     * Built once with radius 12 and margin 0, and shared by every picture load.
     */
    private val transformation = RoundedCornersTransformation(radius, margin)
    private var selectionListener: SelectionListener? = null
    private var mainActivity: MainActivity? = null
}
