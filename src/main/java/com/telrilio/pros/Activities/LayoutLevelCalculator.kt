package com.telrilio.pros.Activities

import android.util.DisplayMetrics
import com.telrilio.pros.utils.AppLogger

class LayoutLevelCalculator(private val activity: MainActivity) {
    // picks the layout level 1..4 from the width available for the list
    fun calculate(): Int {

        val metrics = DisplayMetrics()
        activity.windowManager.apply {
            defaultDisplay.getMetrics(metrics)
        }

        var xw = metrics.widthPixels
        // in dual pane mode the list gets half of the screen width
        if (activity.isDualPane()) {
            xw = metrics.widthPixels / 2
        }

        MainActivity.setLayoutLevel(1) // initial value
        // Bounds are exclusive list widths in pixels: in dual pane a 1800 px screen gives 900,
        // which is level 2, and 899 would be level 1.
        when {
            xw < 900 -> MainActivity.setLayoutLevel(1)
            xw < 1600 -> MainActivity.setLayoutLevel(2)
            xw < 2200 -> MainActivity.setLayoutLevel(3)
            else -> MainActivity.setLayoutLevel(4)
        }
        // The log shows the full screen width, not the halved width used in dual pane.
        AppLogger.debug("Main OBS - display W: ${metrics.widthPixels} -> ${MainActivity.getLayoutLevel()}")
        return MainActivity.getLayoutLevel()
    }
}
