/*
 * View that draws a filled yellow circle with a radius of 10 pixels at each point it is given, on
 * top of whatever the view itself draws.
 */
package com.garnelin.kwikpay.inputs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class PointsOverlayView extends View {
    private static final String TAG = "PointsOverlayView";
    private Paint paint;
    PointF[] points;

    public PointsOverlayView(Context context) {
        super(context);
        init();
    }

    public PointsOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PointsOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Stores the array reference and calls invalidate so draw runs again; null clears the markers,
     * and coordinates are in this view's own pixel space.
     */
    public void setPoints(PointF[] points) {
        this.points = points;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (points != null) {
            for (PointF point: points) {
                canvas.drawCircle(point.x, point.y, 10, paint);
            }
        }
    }
}
