/*
 * Draws three overlapping rounded bars in one view, each filling a fraction of the clip width in
 * its own color. setValues turns three counts into fractions of a total and asks for a redraw,
 * while setColors only stores colors, which show on the next draw. onDraw paints the bars in
 * order, so a later bar covers earlier ones where they overlap.
 */
package com.telrilio.pros.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class ProsStateStat : View {

    internal var context: Context

    private var color1 = Color.RED
    private var color2 = Color.GREEN
    private var color3 = Color.BLUE
    private var ratio1 = 0.0f
    private var ratio2 = 0.0f
    private var ratio3 = 0.0f
    private val paint = Paint()
    private var clipRect: Rect? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        paint.isAntiAlias = true
        this.context = context
    }

    fun drawBar(canvas: Canvas, ratio: Float, color: Int) {
        // Needs clipRect, which onDraw sets before its first call.
        val clip = clipRect!!
        val rect = RectF(
            clip.left.toFloat(),
            clip.top.toFloat(),
            clip.right.toFloat() * ratio,
            clip.bottom.toFloat()
        )
        paint.color = color
        canvas.drawRoundRect(rect, 15.0f, 15.0f, paint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The bounds are taken from the first draw and kept from then on.
        if (clipRect == null) clipRect = canvas.clipBounds
        drawBar(canvas, ratio1, color1)
        drawBar(canvas, ratio2, color2)
        drawBar(canvas, ratio3, color3)
    }

    fun setColors(c1: Int, c2: Int, c3: Int) {
        color1 = c1
        color2 = c2
        color3 = c3
    }

    // Each bar is drawn as its share of the total width.
    fun setValues(total: Int, v1: Int, v2: Int, v3: Int) {
        // With total 200 and v1 50, ratio1 becomes 0.25.
        val v = total.toFloat()
        ratio1 = v1.toFloat() / v
        ratio2 = v2.toFloat() / v
        ratio3 = v3.toFloat() / v
        invalidate()
    }

    fun clearCanvas() {
        invalidate()
    }

}
