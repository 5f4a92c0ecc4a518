/*
 * Shared listener that, when its BottomSheetDialog is shown, finds the design_bottom_sheet frame
 * and sets its behavior to expanded.
 */
package com.telrilio.pros.Activities.dialogs2

import android.content.DialogInterface
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.widget.FrameLayout
import com.telrilio.pros.sanelin.R

// Expands the bottom sheet fully as soon as the dialog is shown
internal object BottomSheetShowListener : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface?) {
        // The cast fails for any other dialog type, and the !! below throws if the sheet frame is
        // missing.
        val d = di as BottomSheetDialog
        val bottomSheet = d.findViewById(R.id.design_bottom_sheet) as FrameLayout?
        val behavior = BottomSheetBehavior.from(bottomSheet!!)
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
    }
}
