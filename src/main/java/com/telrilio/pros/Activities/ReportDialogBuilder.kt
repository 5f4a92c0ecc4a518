package com.telrilio.pros.Activities

import android.content.DialogInterface
import h.b.a.ya
import h.b.a.za

/**
 * Constructs a dialog showing "web-raportti" title with an action panel and a cancel button.
 *
 * This class uses a lambda to implement the listener of the cancel button.
 */
class ReportDialogBuilder(val activity: MainActivity) {

   fun buildReportDialog(receiver:ya<DialogInterface>) {
      receiver.a(ReportCancelHandler(this))
      // Marks the report progress as showing before the content is added; the "Peru" lambda below
      // sets it back to false.
      activity.oReportProgressShowing = true

      receiver.setTitle("web-raportti")
      za.a(receiver, ActionPanelBuilder(this))

      receiver.a("Peru") {
          activity.oReportProgressShowing = false
      }
   }

}
