/*
 * Extends SubsamplingScaleImageView to draw one circle marker at a pinned point of the image.
 * setPin converts a view position into source-image coordinates and stores it. onDraw then maps
 * that point back to view coordinates on every draw, so the marker follows the same image spot
 * through zoom and pan. clearPin removes the marker.
 */
package com.telrilio.pros.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class MarkerImageView extends SubsamplingScaleImageView {
    /**
     * Reused on every draw so onDraw allocates no points.
     */
    private final PointF sourcePoint = new PointF();
    private final PointF viewPoint = new PointF();
    /**
     * Held in source-image coordinates; null means no marker is drawn.
     */
    private PointF pin;
    private final Paint paint = new Paint();
    private int strokeWidth;

    /**
     * Construct instance
     *
     * @param context the Context
     */
    public MarkerImageView(Context context) {
        this(context, null);
    }

    /**
     * Construct instance
     *
     * @param context the Context
     * @param attr    the AttributeSet
     */
    public MarkerImageView(Context context, AttributeSet attr) {
        super(context, attr);
        updateStrokeWidth();
    }


    private void updateStrokeWidth() {
        // Scales with screen density, e.g. 480 dpi gives 480 / 30 = 16 px.
        strokeWidth = (int) (getResources().getDisplayMetrics().densityDpi / 30f);
    }


    public void clearPin() {
        pin = null;
        updateStrokeWidth();
        invalidate();

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Coordinate mapping needs the image loaded, so nothing is drawn before the view is ready.
        if (!isReady()) {
            return;
        }

        if (pin == null) {
            return;
        }

        sourcePoint.set(pin.x, pin.y);
        sourceToViewCoord(sourcePoint, viewPoint);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);

        paint.setColor(Color.argb(255, 0x08, 0x75, 0xF3));

        // The radius is a fixed 32 view pixels, so the circle keeps its screen size at any zoom.
        canvas.drawCircle(viewPoint.x, viewPoint.y, 32, paint);
    }

    /**
     * The argument is treated as a view coordinate, such as a touch point, and converted to source
     * coordinates before storing.
     */
    public void setPin(PointF sPin) {

        pin = new PointF();
        viewToSourceCoord(sPin, pin);

        updateStrokeWidth();
        invalidate();
    }
}
