/*
 * Fills one label, icon and text row of the status layout from the matching index in the owning
 * fragment's lists. The label or icon is hidden when its list is too short.
 */
package com.telrilio.pros.Activities.dialogs2

import android.view.View
import android.widget.ImageView
import android.widget.TextView

internal class StatusRowBinder(private val owner: StatusDialogFragment, private val view: View) {

    fun bindRow(labelId: Int, iconId: Int, txtId: Int, idx: Int) {

        val txtLabel: TextView? = view.findViewById(labelId)
        val iconLabel: ImageView? = view.findViewById(iconId)
        val txtTxt: TextView? = view.findViewById(txtId)

        if (owner.labels.size > idx) {
            txtLabel?.setText(owner.labels.get(idx))
        } else {
            txtLabel?.setVisibility(View.GONE)
        }

        if (owner.icons.size > idx) {
            iconLabel?.setImageResource(owner.icons.get(idx))
        } else {
            iconLabel?.setVisibility(View.GONE)
        }

        // A missing text view ends here. A short texts list blanks the text instead of hiding it;
        // for example, index 3 with only two texts gets an empty string.
        if (txtTxt == null) {
            return
        }
        if (owner.texts.size > idx) {
            txtTxt.setText(owner.texts.get(idx))
        } else {
            txtTxt.setText("")
        }

    }


}
