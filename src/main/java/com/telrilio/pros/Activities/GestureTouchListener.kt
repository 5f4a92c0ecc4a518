/*
 * Forwards every touch event on a view to the given GestureDetector and returns its result as
 * whether the touch was consumed.
 */
package com.telrilio.pros.Activities

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

internal class GestureTouchListener internal constructor(private val detector: GestureDetector) : View.OnTouchListener {

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        return detector.onTouchEvent(motionEvent)
    }
}
