/*
 * Shows up to four label, icon and text rows in a transparent dialog whose width is a share of the
 * screen width, optionally placed at an anchor view's position. newInstance measures the screen
 * into the shared companion width and packs the lists and the anchor position into arguments.
 * onCreateView reads them back, binds each row through StatusRowBinder and applies the position.
 * onResume re-measures the screen and sets the window width.
 */
package com.telrilio.pros.Activities.dialogs2

import android.app.Dialog
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.telrilio.pros.sanelin.R
import com.telrilio.pros.utils.AppLogger

class StatusDialogFragment : DialogFragment() {

    /**
     * These lists are filled from arguments in onCreateView. StatusRowBinder reads them by row
     * index, so they must be set before binding.
     */
    internal lateinit var labels: ArrayList<String>
    internal lateinit var texts: ArrayList<String>
    internal lateinit var icons: ArrayList<Int>
    /**
     * A value of -1 means no anchor was given; setDialogPosition acts only when xPos is zero or
     * more.
     */
    private var xPos = -1
    private var yPos = -1
    private var width = -1
    /**
     * The gap in dp below the anchor, converted to pixels in setDialogPosition. It is replaced by
     * the caller's value when an anchor is given.
     */
    private var yOffset = 50.0f


    override fun onResume() {
        super.onResume()
        // Re-measures the display so the shared width is current before the ratio is chosen.
        measureScreen(activity!!.windowManager)

        // set the size
        val d = dialog!!.window!!
        val lp = d.attributes

        val ratio: Float

        // Width is a share of the screen width, e.g. 1080 px falls in the 0.5 band, giving 540 px.
        if (screenWidth < 700) {
            ratio = 0.6f
            AppLogger.debug("StateStatusDialog - display W: " + screenWidth)
        } else if (screenWidth < 1400) {
            ratio = 0.5f
        } else if (screenWidth < 2100) {
            ratio = 0.4f
        } else {
            ratio = 0.3f
        }

        // The result is truncated: 650 px with ratio 0.6 gives 390 px, and 2400 px with ratio 0.3
        // gives 720 px.
        lp.width = (screenWidth * ratio).toInt()
        AppLogger.debug("StateStatusDialog - display W: " + screenWidth + " - width adjusted: " + lp.width)

        d.attributes = lp
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val d = super.onCreateDialog(savedInstanceState)

        d.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return d
    }

    /**
     * Uses the activity's display metrics and truncates the result; for example, 50 dp at density
     * 2.0 gives 100 px.
     */
    fun dpToPx(valueInDp: Float): Int {
        val metrics = activity!!.resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics).toInt()
    }


    /**
     * Acts only when an anchor position was saved and a window exists; otherwise the dialog keeps
     * its default placement.
     */
    fun setDialogPosition(window: Window?) {
        if (xPos >= 0 && window != null) {
            window.setGravity(Gravity.START or Gravity.TOP)
            val attributes = window.attributes
            attributes.x = xPos + attributes.width
            attributes.y = yPos

            val d = dialog!!.window
            val lp = d!!.attributes

            lp.gravity = Gravity.START or Gravity.TOP
            lp.x = xPos
            lp.y = yPos + dpToPx(yOffset)

            window.attributes = attributes
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout to use as dialog or embedded fragment
        val outerView = inflater.inflate(R.layout.state_status_dialog, container, false)

        val binder = StatusRowBinder(this, outerView)


        if (arguments != null) {
            labels = arguments!!.getStringArrayList("labels")!!
            icons = arguments!!.getIntegerArrayList("icons")!!
            texts = arguments!!.getStringArrayList("texts")!!

            // position the dialog relative to the anchor view
            if (arguments!!.containsKey("xPos")) {
                xPos = arguments!!.getInt("xPos")
                yPos = arguments!!.getInt("yPos")
                width = arguments!!.getInt("width")
                yOffset = arguments!!.getInt("yOffset").toFloat()
            }

        }

        // Indexes 0 to 3 map to the four layout rows, so list entries beyond the fourth are never
        // shown.
        binder.bindRow(R.id.status_label_1, R.id.status_icon_1, R.id.status_txt_1, 0)
        binder.bindRow(R.id.status_label_2, R.id.status_icon_2, R.id.status_txt_2, 1)
        binder.bindRow(R.id.status_label_3, R.id.status_icon_3, R.id.status_txt_3, 2)
        binder.bindRow(R.id.status_label_4, R.id.status_icon_4, R.id.status_txt_4, 3)


        // The dialog from onCreateDialog already exists at this point, so its window can be
        // positioned before it is shown.
        setDialogPosition(dialog!!.window)

        return outerView
    }

    // get the screen's width then we can estimate the dialog width
    companion object {

        /**
         * Shared by all instances; newInstance and onResume measure it, and onResume reads it.
         */
        private var screenWidth = 0

        fun measureScreen(wm: WindowManager) {
            val metrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(metrics)
            setScreenWidth(metrics.widthPixels)
        }

        fun newInstance(wm: WindowManager, labels: ArrayList<String>,
                        icons: ArrayList<Int>,
                        texts: ArrayList<String>,
                        editText: View?,
                        yOffset: Int?
        ): StatusDialogFragment {

            measureScreen(wm)


            val args = Bundle()
            args.putStringArrayList("labels", labels)
            args.putIntegerArrayList("icons", icons)
            args.putStringArrayList("texts", texts)

            //The view I want to display the Popup window below
            if (editText != null) {
                // Populate a rectangle with the globalized view location.
                val loc = Rect()
                // populates the rect
                editText.getGlobalVisibleRect(loc)

                // These are the screen coordinates of the anchor's visible area; for example, a
                // rect from left 100 to right 400 stores xPos 100 and width 300.
                args.putInt("xPos", loc.left)
                args.putInt("yPos", loc.top)
                args.putInt("width", loc.right - loc.left)
                // yOffset must be non-null whenever editText is given, or this throws.
                args.putInt("yOffset", yOffset!!)
            }

            val fragment = StatusDialogFragment()
            fragment.arguments = args


            return fragment
        }

        fun setScreenWidth(width: Int) {
            screenWidth = width
        }
    }


}
