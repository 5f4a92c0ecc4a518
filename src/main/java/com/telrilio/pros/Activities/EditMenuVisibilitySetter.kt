/*
 * Function object that applies one visibility value to the camera, location and more icons of the
 * edit menu, looking each up by id in MainActivity on every call.
 */
package com.telrilio.pros.Activities

import android.widget.ImageView
import com.telrilio.pros.sanelin.R

class EditMenuVisibilitySetter(private val activity: MainActivity) : (Int) -> Unit {
    /**
     * Takes an Android view visibility constant such as View.VISIBLE or View.GONE.
     */
    override fun invoke(visibility: Int) {
        val vCamera = activity.findViewById<ImageView>(R.id.edit_menu_camera)
        vCamera.visibility = visibility

        val vLocate = activity.findViewById<ImageView>(R.id.edit_menu_location)
        vLocate.visibility = visibility

        val vMore = activity.findViewById<ImageView>(R.id.edit_menu_more)
        vMore.visibility = visibility
    }
}
