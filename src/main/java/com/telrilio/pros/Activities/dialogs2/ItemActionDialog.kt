/*
 * Shows a bottom-sheet menu of actions (move, edit, add, copy, remove, share, info, change type)
 * for one selected list object. The companion's newInstance stores the adapter, object, view
 * holder and type-change flag in static fields, then shows the sheet; onCreateView later reads
 * those fields back. For each button, onCreateView checks a permission for the object's type and a
 * flag on the holder, then either attaches a listener or hides the button. Each listener receives
 * this dialog, the adapter, the holder and the object. Button labels come from
 * getItemContextMenuTexts, where an empty label means the action has no wording for that object
 * type.
 */
package com.telrilio.pros.Activities.dialogs2

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.sync.ProsObj
import com.telrilio.pros.Activities.MainActivity
import com.telrilio.pros.Activities.UI_list_handling.ItemListAdapter
import com.telrilio.pros.Activities.UI_list_handling.ItemViewHolder
import com.telrilio.pros.Activities.UI_list_handling.ListKind
import com.telrilio.pros.sanelin.R

class ItemActionDialog : BottomSheetDialogFragment() {

    internal lateinit var actionButMove: Button
    internal lateinit var actionButEdit: Button
    internal lateinit var actionButAdd: Button
    internal lateinit var actionButCopy: Button
    internal lateinit var actionButRemove: Button
    internal lateinit var actionButShare: Button
    internal lateinit var actionChangeType: Button
    internal lateinit var actionButInfo: Button

    companion object {

        /**
         * One set of button labels, where objTypeStarting is matched as a substring of the
         * object's resolved type; an empty string means no label.
         */
        data class ButtonTextMap(
                val objTypeStarting: String,
                val moveTxt: String,
                val editTxt: String,
                val shareTxt: String,
                val addTxt: String,
                val copyTxt: String,
                val delTxt: String

        )

        /**
         * Order matters because matching uses contains and the first hit wins; for example,
         * "lst_search" hits the lst_search entry before it can reach the "lst" entry.
         */
        val buttonTexts = listOf(
                ButtonTextMap("itm_user_role", "", "Muokkaa nimeä tai käyttöoikeutta", "", "Lisää käyttäjä", "", "Poista käyttöoikeus"),
                ButtonTextMap("lst_search", "", "Muokkaa hakuehtoja", "Lähetä linkki hakuraporttiin", "", "", "Poista haku"),
                ButtonTextMap("itm_pict", "", "Kierrä tai näytä paikka", "", "Lisää tieto kuvan jälkeen", "Kopioi kuva", "Poista kuva"),
                ButtonTextMap("itm_pict_loc", "", "Näytä sijainti kuvassa", "", "Lisää tieto tämän jälkeen", "Kopioi sijaintikuva", "Poista sijainti"),
                ButtonTextMap("itm", "", "Muokkaa kommenttia", "", "Lisää tieto kommentin jälkeen", "Kopioi kommentti", "Poista kommentti"),
                ButtonTextMap("lst", "", "Muokkaa raportin nimeä tai asetuksia", "Jaa raportti", "", "", "Poista raportti ja sen kirjaukset"),
                ButtonTextMap("prj", "", "Muokkaa projektin tietoja", "", "", "", "Poista projekti")
        )

        /**
         * Static state shared by every instance; newInstance overwrites it, so a sheet always acts
         * on the most recently passed object, adapter and holder.
         */
        var mItemListAdapter: ItemListAdapter? = null
        var selectedObj: ProsObj? = null
        var selectedHolderItem: ItemViewHolder? = null
        var userHasPermissionToChangeType = false

        // Picks the button labels for the given object; the first entry whose type is contained in the object's type wins
        fun getItemContextMenuTexts(obj: ProsObj): ButtonTextMap {
            // Labels are chosen from this resolved type, while permissions and the share, info and
            // change-type checks below use obj.type.
            val resolvedType = obj.getOriginalType()

            // In the user-admin list, any object other than a user role gets a label set with only
            // the add text.
            if (MainActivity.listKind == ListKind.eUserAdmin
                    && resolvedType != "itm_user_role"
            ) return ButtonTextMap("itm_user_role", "", "", "", "Lisää käyttäjä", "", "")

            if (resolvedType == "new_itm") return ButtonTextMap("itm_obs", "", "", "", "Seuraava tieto tulee tähän paikkaan", "", "Peru lisääminen väliin")
            if (resolvedType == "new_itm") return ButtonTextMap("itm_obs", "", "", "", "Seuraava tieto tulee tähän paikkaan", "", "Peru lisääminen väliin")

            // A collapsed observation's add label differs from an expanded one's, because the two
            // cases add in different places.
            if (resolvedType == "itm_obs") {
                return if(obj.obsExpanded) ButtonTextMap("itm_obs", "", "Muokkaa kirjauksen tietoja", "", "Lisää tietoa kirjaukselle", "Kopioi kirjaus ja sen tiedot", "Poista kirjaus ja sen sisältö")
                else ButtonTextMap("itm_obs", "", "Muokkaa kirjauksen tietoja", "", "Lisää kirjaus kohteen jälkeen", "Kopioi kirjaus ja sen tiedot", "Poista kirjaus ja sen sisältö")
            }

            // A picture that carries a pdf_name attribute gets its own label set, including a
            // share text, before the table lookup.
            if (setOf("itm_pict", "itm_pict").contains(resolvedType) && obj.hasAttr("pdf_name"))
                return ButtonTextMap("itm_pict", "", "Näytä paikka kuvassa", "Näytä PDF", "Lisää tieto kuvan jälkeen", "Kopioi kuva", "Poista kuva")

            // With no table match, for example "prj_x" matches "prj" but "foo" matches nothing,
            // the defaults below apply; they are the only labels with a move text.
            buttonTexts.forEach {
                if (resolvedType.contains(it.objTypeStarting))
                    return it
            }

            return ButtonTextMap("defaults", "Siirrä", "Muokkaa", "Jaa", "Lisää", "Kopioi", "Poista")
        }

        /**
         * The object, holder and adapter must all be set here before the view is built, because
         * onCreateView reads them back and treats them as non-null together.
         */
        fun newInstance(fm: FragmentManager, itemListAdapter: ItemListAdapter, obj: ProsObj, holderItem: ItemViewHolder, hasPermissionToChangeTYpe: Boolean): ItemActionDialog {
            val f = ItemActionDialog()
            mItemListAdapter = itemListAdapter
            selectedObj = obj
            selectedHolderItem = holderItem
            this.userHasPermissionToChangeType = hasPermissionToChangeTYpe
            // The fragment is already showing when it is returned, so callers need not call show
            // themselves.
            f.show(fm, "ProsBottomDialog")
            return f
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The window background is made transparent so that only the inflated layout draws the
        // sheet's visible surface.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setOnShowListener(BottomSheetShowListener)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bottom_menu_action_buttons, container, false)

        // Every button id must exist in bottom_menu_action_buttons, since each lookup is forced
        // non-null.
        actionButMove = view.findViewById<Button>(R.id.actionMove)!!
        actionButEdit = view.findViewById<Button>(R.id.actionEdit)!!
        actionButAdd = view.findViewById<Button>(R.id.actionAdd)!!
        actionButCopy = view.findViewById<Button>(R.id.actionCopy)!!
        actionButRemove = view.findViewById<Button>(R.id.actionRemove)!!
        actionButShare = view.findViewById<Button>(R.id.actionShare)!!
        actionChangeType = view.findViewById<Button>(R.id.actionChangeType)!!
        actionButInfo = view.findViewById<Button>(R.id.actionInfo)!!

        // A sheet restored without a preceding newInstance call, as after the process was killed,
        // has nothing to act on and is closed.
        if (selectedObj == null) {
            dismissAllowingStateLoss()
            return view
        }
        // newInstance assigns all three fields together, so once the object is present the holder
        // and adapter are assumed present too.
        val obj = selectedObj!!
        val holderObj = selectedHolderItem!!
        val adapter = mItemListAdapter!!

        val txtTitle =  view.findViewById<TextView>(R.id.actionTitle)!!
        txtTitle.setOnClickListener(DismissClickListener(this))
        // For an original picture, the title keeps whatever text the layout provides.
        if(!obj.isOriginalPicture())
            txtTitle.text = obj.getTitle()

        // The permissions object supplies the canMove, canEdit, canAdd, canCopy, canRemove and
        // canShare flags used below.
        val permissions = MainActivity.getPermissions(obj.type)
        val texts = getItemContextMenuTexts(obj)

        //set the required stuff on each button
        //General logic in the button click listeners
        with(actionButMove) {
            // Each action button below follows the same rule: it is shown with its listener only
            // when both the type permission and the named holder flag are true, and otherwise it
            // is set to GONE.
            if(permissions.canMove && holderObj.isExpandable) {
                val moveFunc = MoveClickListener(this@ItemActionDialog, adapter, holderObj, obj)
                setOnClickListener(moveFunc)
                visibility = View.VISIBLE
            } else visibility = View.GONE
        }

        with(actionButEdit) {
            if(permissions.canEdit && holderObj.isFocusable) {
                val editFunc = EditClickListener(this@ItemActionDialog, adapter, holderObj, obj)
                setOnClickListener(editFunc)
                visibility = View.VISIBLE
            } else visibility = View.GONE
        }

        with(actionButAdd) {
            if(permissions.canAdd && holderObj.isClickable) {
                val addFunc = AddClickListener(this@ItemActionDialog, adapter, holderObj, obj)
                setOnClickListener(addFunc)
                visibility = View.VISIBLE
            } else visibility = View.GONE
        }

        with(actionButCopy) {
            if(permissions.canCopy && holderObj.isSelectable) {
                val copyFunc = CopyClickListener(this@ItemActionDialog, adapter, holderObj, obj)
                setOnClickListener(copyFunc)
                visibility = View.VISIBLE
            } else visibility = View.GONE
        }

        with(actionButRemove) {
            // Removal is gated on the holder's isHidden flag together with canRemove.
            if(permissions.canRemove && holderObj.isHidden) {
                visibility = View.VISIBLE
                val removeFunc = RemoveClickListener(this@ItemActionDialog, adapter, holderObj, obj)
                setOnClickListener(removeFunc)
            } else visibility = View.GONE
        }

        with(actionButShare) {
            // Sharing needs three things: the permission, one of the four listed types, and a
            // non-empty share label. For example, "lst" passes with the label "Jaa raportti",
            // while "prj" fails on the type set.
            if (permissions.canShare
                    && setOf("lst", "lst_search", "itm_pict", "itm_pict_loc").contains(obj.type)
                    && texts.shareTxt != "") {

                visibility = View.VISIBLE
                val shareLinkFunc = ShareClickListener(this@ItemActionDialog, adapter, holderObj, obj)
                setOnClickListener(shareLinkFunc)
            } else visibility = View.GONE
        }

        with(actionButInfo) {
            // The info listener is attached only for observations, plain items and titles; any
            // other type removes the button.
            if(obj.type == "itm_obs" || obj.type == "itm" || obj.type == "itm_title") {
                val infoFunc = InfoClickListener(this@ItemActionDialog, adapter, holderObj, obj)
                setOnClickListener(infoFunc)
            } else visibility = View.GONE
        }

        with(actionChangeType) {
            // The type-change flag comes from the caller of newInstance, not from the per-type
            // permissions.
            if(userHasPermissionToChangeType && (obj.type == "itm_obs" || obj.type == "itm" || obj.type == "itm_title")) {
                val typeFunc = OpenFragmentClickListener(this@ItemActionDialog, obj)
                setOnClickListener(typeFunc)
            } else visibility = View.GONE
        }

        // Labels are assigned whether or not each button is visible; the info and change-type
        // buttons keep their layout text.
        actionButMove.text = texts.moveTxt
        actionButEdit.text = texts.editTxt
        actionButAdd.text = texts.addTxt
        actionButCopy.text = texts.copyTxt
        actionButRemove.text = texts.delTxt
        actionButShare.text = texts.shareTxt

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
