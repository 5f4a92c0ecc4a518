/*
 * Computes the number of tag columns for the detail view from the screen width, stores it on the
 * host fragment and returns it. A first guess from width bands is checked against how many copies
 * of a measured label fit, and the user's extra-column setting may then add one.
 */
package com.telrilio.pros.Activities

import android.util.DisplayMetrics
import com.telrilio.pros.utils.AppLogger

internal class DetailColumnCalculator(val host: FragmentObs) : () -> Int {
    override fun invoke(): Int {
        return calculateColumns()
    }

    private fun calculateColumns(): Int {
        val metrics = DisplayMetrics()
        host.activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        // In the non-wide layout only half the screen width is counted; for example, 1440 px
        // becomes 720.
        val pagewidth = if (FragmentObs.isWideLayout(host)) metrics.widthPixels else metrics.widthPixels / 2
        // Width bands: under 700 px gives 1, under 1250 gives 2, under 2200 gives 3, otherwise 4;
        // 720 px gives 2.
        host.setNumOfTagColumns(if (pagewidth < 700) {
            1
        } else if (pagewidth < 1250) {
            2
        } else if (pagewidth < 2200) {
            3
        } else {
            4
        })
        AppLogger.debug("OBS DIMENS detail display W: ${metrics.widthPixels}, $pagewidth -> ${host.getNumOfTagColumns()}")
        val labelWidth = host.getStringSizeOnScreen("Puhe tekstiksi uudelleen")
        val navbarWidth = 70
        // 70 px is set aside first. With a 300 px label, (720 - 70) / 300 truncates to 2 columns.
        val cols = (pagewidth - navbarWidth)/labelWidth

        AppLogger.debug("OBS DIMENS cols: $cols")

        // The band guess is lowered to what fits, down to 0 if the label is wider than the page.
        // It grows by only one, and only when at least three more columns fit than the guess.
        if (host.getNumOfTagColumns() > cols.toInt()) {
            host.setNumOfTagColumns( cols.toInt() )
            AppLogger.info("OBS DIMENS detail display decreased -> " + host.getNumOfTagColumns())
        } else if (host.getNumOfTagColumns() < cols.toInt() - 2) {
            host.setNumOfTagColumns( host.getNumOfTagColumns() + 1 )
            AppLogger.info("OBS DIMENS detail display increased -> " + host.getNumOfTagColumns())
        }

        // The extra column is added after the fit check, so the result can be one more than fits.
        val extraColumn = UserSettings.extraColumnEnabled()
        if (extraColumn) {
            host.setNumOfTagColumns( host.getNumOfTagColumns() + 1 )
            AppLogger.info("OBS DIMENS user setup one more column")
        }
        return host.getNumOfTagColumns()
    }

}
