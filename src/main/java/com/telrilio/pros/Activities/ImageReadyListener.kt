/*
 * Waits until the zoomable image view reports ready, then calls the activity's showMarker after
 * the default handling.
 */
package com.telrilio.pros.Activities

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

class ImageReadyListener(private val activity: ShowImageActivity) : SubsamplingScaleImageView.DefaultOnImageEventListener() {
    override fun onReady() {
        super.onReady()
        activity.showMarker()
    }
}
