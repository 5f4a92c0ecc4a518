package com.telrilio.pros.Activities

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

/**
 * Constructs a dialog showing "web-raportti" title with an action panel and a cancel button.
 *
 * This class uses a lambda to implement the listener of the cancel button.
 */
class ReportDialogBuilder(val activity: MainActivity) {

   fun buildReportDialog(receiver:AlertBuilder<DialogInterface>) {
      receiver.onCancelled(ReportCancelHandler(this))
      // Marks the report progress as showing before the content is added; the "Peru" lambda below
      // sets it back to false.
      activity.oReportProgressShowing = true

      receiver.title = "web-raportti"
      receiver.customView(ActionPanelBuilder(this))

      receiver.negativeButton("Peru") {
          activity.oReportProgressShowing = false
      }
   }

}
