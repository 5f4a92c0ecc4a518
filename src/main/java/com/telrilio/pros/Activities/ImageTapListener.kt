/*
 * Handles confirmed single taps on the image screen by finding the MarkerImageView and, only when
 * it reports isReady, asking ShowImageActivity to add a marker for that tap.
 */
package com.telrilio.pros.Activities

import android.view.GestureDetector
import android.view.MotionEvent
import com.telrilio.pros.pros.sanelin.ViewIds
import com.telrilio.pros.utils.MarkerImageView

class ImageTapListener(val showImageActivity: ShowImageActivity) : GestureDetector.SimpleOnGestureListener() {

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        val imageView = showImageActivity.findViewById<MarkerImageView>(ViewIds.imageView)
        if(imageView!!.isReady) {
            showImageActivity.addMarker(e)
        }
        return true
    }

}
