/*
 * Draws a crop box over an image and lets the user drag its corners. The area outside the box is
 * dimmed, and a rule-of-thirds grid, corner ticks and handle drawables can be painted on top. The
 * four corners live in the shared points array: 0 is top-left, 1 top-right, 2 bottom-left and 3
 * bottom-right. Touch handling, the clamping in safelyPositionPoint, setPoints and
 * shrinkToImageBoundaries all write that array, while onDraw and the crop getters read it. A
 * CropperView must be attached with setCropperView before touches, clamping or crop queries,
 * because those call back into it. layoutChange supplies the view size used by the edge clamp, and
 * setDrawableMatrixInfo supplies the image offset and scale used to convert between view and image
 * coordinates.
 */
package com.garnelin.kwikpay.cropper.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.cropper.CropperView;
import com.garnelin.kwikpay.cropper.core.CropInfo;
import com.garnelin.kwikpay.cropper.core.CropShape;

public class OverlayView extends View {


    public static final String TAG = "OverlayView";
    /**
     * Delay in milliseconds passed to Handler.postDelayed before mHideRunnable clears the grid.
     */
    private static final long HIDE_INTERVAL = 200;

    /**
     * Parent view used for padding mode, matrix refresh, recentring, interaction flagging and the
     * max dimension; it is null until setCropperView, and every method that dereferences it needs
     * it set first.
     */
    private CropperView mCropperView;

    private Paint mBoxStroke;
    private Paint mSurroundFill;

    private Paint mGridPaint;
    private Paint mTickPaint;
    /**
     * Position of the previous touch event; each move measures its delta from here and then
     * overwrites it, so deltas are per event rather than from the start of the gesture.
     */
    private PointF start;
    private RectF rectF;
    /**
     * Reused by every drawing section, each of which resets it before adding its own geometry.
     */
    private Path mPath;
    private Handler mHandler;
    /**
     * Corner positions in view pixels, kept as a rectangle: indices 0 and 2 share x, 1 and 3 share
     * x, 0 and 1 share y, 2 and 3 share y.
     */
    private PointF[] points;

    /**
     * Margin in pixels kept between any corner and the view edge; init replaces this starting
     * value with fullCornerSize.
     */
    private int inset = 100;
    /**
     * Half the handle size; it is both the touch tolerance around a corner and the half-side of
     * each handle's drawn bounds.
     */
    private int halfCorner;
    /**
     * Corner being dragged (0 to 3), 4 when a touch landed away from every corner, or -1 when no
     * drag is running; it also picks which handle gets the active tint.
     */
    private int currentActivePoint = -1;
    private int fullCornerSize = 50;
    /**
     * Smallest width and height in pixels that the corner clamps allow.
     */
    private int minimumSideLength = 100;

    private int handleColor = Color.BLACK;
    private int handleActiveColor = Color.WHITE;
    private int outlineColor = Color.WHITE;
    /**
     * The alpha in this colour is replaced by mSurroundOpacity when the paint is built.
     */
    private int surroundColor = 0x88333333;
    /**
     * Alpha byte from 0 to 255, set from a 0 to 1 fraction attribute in init.
     */
    private int mSurroundOpacity = 100;

    private Drawable moveDrawable;
    private Drawable resizeDrawable1;
    private Drawable resizeDrawable2;
    private Drawable resizeDrawable3;

    private Drawable sourceImage;
    private Matrix sourceMatrix;

    private float drawableX;
    private float drawableY;
    private float drawableW;
    private float drawableH;
    /**
     * Horizontal scale read from the image matrix and applied to both axes in getImageRect and
     * getCropRect; it stays zero until setDrawableMatrixInfo succeeds.
     */
    private float dScale;

    /**
     * View size from layoutChange, used only by the inset clamp in safelyPositionPoint; it is zero
     * until layoutChange is called.
     */
    private int widthView;
    private int heightView;

    private int mGridColor = 0x0FFFFFFF;
    private int mGridOpacity = 200;
    private int mGridThickness = 3;
    /**
     * showGrid follows touches and is cleared by mHideRunnable, while forceGrid keeps the grid
     * drawn regardless of it.
     */
    private boolean showGrid = false;
    private boolean forceGrid = false;

    private int mTickColor = 0x0FFFFFFF;
    private int mDashLength = 2;
    private int mTickThickness = 3;
    private int mTickSize = 40;
    private int mTickOffset = 20;
    private int mTickOpacity = 200;
    private boolean showTicks = true;
    private boolean forceTicks = false;

    /**
     * Set at the very end of init, so onDraw draws nothing until paints and points exist.
     */
    private boolean initialized = false;
    /**
     * While false, touches are not consumed, and the outline and handles are not drawn.
     */
    private boolean isActive = false;

    private CropShape shape = CropShape.Rectangle;

    public OverlayView(Context context) {
        super(context);
        init(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context);
        init(context, attrs);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context);
        init(context, attrs);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context);
        init(context, attrs);
    }


    /**
     * Posted after HIDE_INTERVAL; it only clears showGrid, even when posted from setShowTicks,
     * then requests a redraw.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            showGrid = false;
            invalidate();
        }
    };

    private void init(Context context, AttributeSet attrs) {

        start = new PointF();
        rectF = new RectF();
        mPath = new Path();
        // A no-argument Handler binds to the looper of the thread that builds the view, so the
        // hide runnable runs on that thread.
        mHandler = new Handler();

        // each handle gets its own instance, so it keeps its own bounds and tint
        moveDrawable = ContextCompat.getDrawable(context, R.drawable.ic_circle);
        resizeDrawable1 = ContextCompat.getDrawable(context, R.drawable.ic_circle);
        resizeDrawable2 = ContextCompat.getDrawable(context, R.drawable.ic_circle);
        resizeDrawable3 = ContextCompat.getDrawable(context, R.drawable.ic_circle);

        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.OverlayView);

            minimumSideLength = array.getDimensionPixelSize(R.styleable.OverlayView_overlay_min_side, minimumSideLength);
            fullCornerSize = array.getDimensionPixelSize(R.styleable.OverlayView_overlay_corner_size, fullCornerSize);

            handleColor = array.getColor(R.styleable.OverlayView_overlay_handle_color, handleColor);
            handleActiveColor = array.getColor(R.styleable.OverlayView_overlay_handle_active_color, handleActiveColor);
            outlineColor = array.getColor(R.styleable.OverlayView_overlay_outline_color, outlineColor);

            surroundColor = array.getColor(R.styleable.OverlayView_overlay_surround_color, surroundColor);
            if (array.hasValue(R.styleable.OverlayView_overlay_surround_opacity)) {
                // Opacity attributes are fractions scaled to an alpha byte and clamped: 0.5 gives
                // 127, and 1.3 gives 331, which is clamped to 255.
                int opacity = (int) (array.getFloat(R.styleable.OverlayView_overlay_surround_opacity, 1.0f) * 255f);
                if (opacity < 0)
                    opacity = 0;
                else if (opacity > 255)
                    opacity = 255;
                mSurroundOpacity = opacity;
            }

            if (array.hasValue(R.styleable.OverlayView_overlay_move_drawable)) {
                moveDrawable = array.getDrawable(R.styleable.OverlayView_overlay_move_drawable);
            }

            // each resize handle gets its own instance so it can be tinted independently
            if (array.hasValue(R.styleable.OverlayView_overlay_resize_drawable)) {
                resizeDrawable1 = array.getDrawable(R.styleable.OverlayView_overlay_resize_drawable);
                resizeDrawable2 = array.getDrawable(R.styleable.OverlayView_overlay_resize_drawable);
                resizeDrawable3 = array.getDrawable(R.styleable.OverlayView_overlay_resize_drawable);
            }

            mGridColor = array.getColor(R.styleable.OverlayView_overlay_grid_color, mGridColor);
            if (array.hasValue(R.styleable.OverlayView_overlay_grid_opacity)) {
                int opacity = (int) (array.getFloat(R.styleable.OverlayView_overlay_grid_opacity, 1.0f) * 255f);
                if (opacity < 0)
                    opacity = 0;
                else if (opacity > 255)
                    opacity = 255;
                mGridOpacity = opacity;
            }
            // Grid and tick sizes are read as whole pixel offsets.
            mGridThickness = array.getDimensionPixelOffset(R.styleable.OverlayView_overlay_grid_thickness, mGridThickness);

            mTickColor = array.getColor(R.styleable.OverlayView_overlay_tick_color, mTickColor);
            if (array.hasValue(R.styleable.OverlayView_overlay_tick_opacity)) {
                int opacity = (int) (array.getFloat(R.styleable.OverlayView_overlay_tick_opacity, 1.0f) * 255f);
                if (opacity < 0)
                    opacity = 0;
                else if (opacity > 255)
                    opacity = 255;
                mTickOpacity = opacity;
            }
            mTickThickness = array.getDimensionPixelOffset(R.styleable.OverlayView_overlay_tick_thickness, mTickThickness);
            mDashLength = array.getDimensionPixelOffset(R.styleable.OverlayView_overlay_tick_dash, mDashLength);
            mTickSize = array.getDimensionPixelOffset(R.styleable.OverlayView_overlay_tick_size, mTickSize);
            mTickOffset = array.getDimensionPixelOffset(R.styleable.OverlayView_overlay_tick_offset, mTickOffset);

            array.recycle();
        }

        // With the default corner size of 50, the touch tolerance is 25 px on each side of a
        // corner and the edge inset is 50 px.
        halfCorner = fullCornerSize / 2;
        inset = fullCornerSize;

        mSurroundFill = new Paint();
        mSurroundFill.setColor(surroundColor);
        mSurroundFill.setAntiAlias(true);
        mSurroundFill.setStyle(Paint.Style.FILL);
        mSurroundFill.setAlpha(mSurroundOpacity);

        mBoxStroke = new Paint();
        mBoxStroke.setColor(outlineColor);
        mBoxStroke.setAntiAlias(true);
        mBoxStroke.setStyle(Paint.Style.STROKE);
        mBoxStroke.setStrokeCap(Paint.Cap.ROUND);
        // The outline width is fixed at 4 px and is not styleable.
        mBoxStroke.setStrokeWidth(4);
        mBoxStroke.setAlpha(255);

        mGridPaint = new Paint();
        mGridPaint.setColor(mGridColor);
        mGridPaint.setAntiAlias(true);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setStrokeCap(Paint.Cap.ROUND);
        mGridPaint.setStrokeWidth(mGridThickness);
        mGridPaint.setAlpha(mGridOpacity);

        mTickPaint = new Paint();
        mTickPaint.setColor(mTickColor);
        mTickPaint.setAntiAlias(true);
        mTickPaint.setStyle(Paint.Style.STROKE);
        mTickPaint.setStrokeCap(Paint.Cap.ROUND);
        // On API levels above Lollipop the ticks are dashed, with an on-length of dash minus twice
        // the thickness (floored at 0) and a gap of the dash length; the defaults 2 and 3 give
        // intervals {0, 2}.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            mTickPaint.setPathEffect(new DashPathEffect(new float[]{Math.max(mDashLength - mTickThickness * 2, 0), mDashLength}, 0));
        mTickPaint.setStrokeWidth(mTickThickness);
        mTickPaint.setAlpha(mTickOpacity);

        points = new PointF[4];
        points[0] = new PointF();
        points[1] = new PointF();
        points[2] = new PointF();
        points[3] = new PointF();

        // With currentActivePoint still -1, this gives every handle the idle colour.
        handleSelectedPointActive(currentActivePoint);

        initialized = true;
    }

    /**
     * Takes effect on the next draw or drag; it neither redraws nor reshapes the existing points.
     */
    public void setShape(CropShape shape) {
        this.shape = shape;
    }

    public CropShape getShape() {
        return shape;
    }

    /**
     * Does not redraw; the change shows on the next invalidate.
     */
    public void forceGrid(boolean toggle) {
        forceGrid = toggle;
    }

    /**
     * Showing cancels any pending hide and redraws at once. Hiding only posts mHideRunnable, so
     * the grid stays visible for HIDE_INTERVAL, and a show within that time cancels the hide. A
     * call that does not change the flag does nothing.
     */
    public void setShowGrid(boolean toggle) {
        if (showGrid != toggle) {
            showGrid = toggle;
            if (toggle) {
                mHandler.removeCallbacks(mHideRunnable);
                invalidate();
            } else
                mHandler.postDelayed(mHideRunnable, HIDE_INTERVAL);
        }
    }

    public boolean getShowGrid() {
        return showGrid;
    }

    public void forceTicks(boolean toggle) {
        forceTicks = toggle;
    }

    /**
     * Same pattern as setShowGrid, but hiding clears showTicks at once while the delayed runnable
     * clears only the grid, so the ticks disappear on whichever redraw comes next.
     */
    public void setShowTicks(boolean toggle) {
        if (showTicks != toggle) {
            showTicks = toggle;
            if (toggle) {
                mHandler.removeCallbacks(mHideRunnable);
                invalidate();
            } else
                mHandler.postDelayed(mHideRunnable, HIDE_INTERVAL);
        }
    }

    public boolean getShowTicks() {
        return showTicks;
    }

    /**
     * Ticks are shown only while inactive, and the outline and handles only while active.
     */
    public void setActive(boolean toggle) {
        if (isActive != toggle) {
            isActive = toggle;
            setShowTicks(!toggle);
            invalidate();
        }
    }

    public boolean isRespondingToGestures() {
        return isActive;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!initialized)
            return;

        int canvasW = getWidth();
        int canvasH = getHeight();

        mPath.reset();

        // The crop outline is added first so the same path can be stroked as the border and then
        // combined with the canvas rectangle into the dimming mask.
        createCropShape(points[0], points[3]);

        if (isActive) {
            canvas.drawPath(mPath, mBoxStroke);
        }

        // The crop shape was added clockwise and the canvas rectangle is added counter-clockwise,
        // so with WINDING fill the inside of the crop has winding number 0 and stays clear; only
        // the surround is dimmed.
        mPath.setFillType(Path.FillType.WINDING);
        mPath.addRect(0, 0, canvasW, canvasH, Path.Direction.CCW);

        canvas.drawPath(mPath, mSurroundFill);

        // Two vertical and two horizontal lines at one and two thirds of the box; for a 300 px box
        // they sit 100 and 200 px from the top-left corner.
        if (showGrid || forceGrid) {
            float dX = (points[3].x - points[0].x);
            float dY = (points[3].y - points[0].y);

            float sX = dX / 3;
            float sY = dY / 3;

            float eX = 0f;

            // For a circle, each line is shortened by eX at both ends so it stops on the circle.
            // With a 300 px box, radius 150 and line offset 50 from the centre, eX = 150 − √(22500
            // − 2500) ≈ 8.6 px. The offset is taken from the height and the radius from the width.
            if (shape == CropShape.Circle) {
                float centreOffset = dY / 6;
                float circleRadius = (points[3].x - points[0].x) / 2;

                eX = (float) (circleRadius - Math.sqrt((circleRadius * circleRadius) - (centreOffset * centreOffset)));
            }

            mPath.reset();

            mPath.moveTo(points[0].x + sX, points[0].y + eX);
            mPath.lineTo(points[0].x + sX, points[0].y + dY - eX);

            mPath.moveTo(points[0].x + sX * 2, points[0].y + eX);
            mPath.lineTo(points[0].x + sX * 2, points[0].y + dY - eX);

            mPath.moveTo(points[0].x + eX, points[0].y + sY);
            mPath.lineTo(points[0].x + dX - eX, points[0].y + sY);

            mPath.moveTo(points[0].x + eX, points[0].y + sY * 2);
            mPath.lineTo(points[0].x + dX - eX, points[0].y + sY * 2);

            canvas.drawPath(mPath, mGridPaint);
        }

        if (showTicks || forceTicks) {
            mPath.reset();

            // Circle ticks are arcs drawn on an oval inset from the box by mTickOffset.
            if (shape == CropShape.Circle) {
                rectF.left = points[0].x + mTickOffset;
                rectF.top = points[0].y + mTickOffset;
                rectF.right = points[3].x - mTickOffset;
                rectF.bottom = points[3].y - mTickOffset;
                float circleRadius = (points[3].x - points[0].x) / 2;

                // The sweep is the angle whose arc length is twice mTickSize at the box radius:
                // with tick size 40 and radius 150, 80 / 150 rad ≈ 30.6°.
                float sweep = (float) Math.toDegrees((2 * mTickSize) / (double) circleRadius);

                // Android arc angles run clockwise from the positive x axis, so the four arcs are
                // centred on the diagonals, starting at the bottom-right.
                mPath.addArc(rectF, 45 - sweep / 2, sweep);
                mPath.addArc(rectF, 45 + 90 - sweep / 2, sweep);
                mPath.addArc(rectF, 45 + 180 - sweep / 2, sweep);
                mPath.addArc(rectF, 45 + 270 - sweep / 2, sweep);
            } else {
                float xCorrection = 0;
                float yCorrection = 0;
                // When the box is too small for full L-shaped ticks, each leg is shortened so
                // opposite ticks don't cross. With defaults the width threshold is (40 + 20 + 3 +
                // 4) × 2 = 134, so a 100 px wide box gives xCorrection 17 and horizontal legs of
                // 23 px. The height threshold leaves out the thickness and is 128.
                if (points[3].x - points[0].x < (mTickSize + mTickOffset + mTickThickness + 4) * 2)
                    xCorrection = ((mTickSize + mTickOffset + mTickThickness + 4) * 2 - (points[3].x - points[0].x)) / 2;
                if (points[3].y - points[0].y < (mTickSize + mTickOffset + 4) * 2)
                    yCorrection = ((mTickSize + mTickOffset + 4) * 2 - (points[3].y - points[0].y)) / 2;

                mPath.moveTo(points[0].x + mTickOffset, points[0].y + mTickSize + mTickOffset - yCorrection);
                mPath.lineTo(points[0].x + mTickOffset, points[0].y + mTickOffset);
                mPath.lineTo(points[0].x + mTickOffset + mTickSize - xCorrection, points[0].y + mTickOffset);

                mPath.moveTo(points[1].x - mTickOffset, points[1].y + mTickSize + mTickOffset - yCorrection);
                mPath.lineTo(points[1].x - mTickOffset, points[1].y + mTickOffset);
                mPath.lineTo(points[1].x - mTickOffset - mTickSize + xCorrection, points[1].y + mTickOffset);

                mPath.moveTo(points[2].x + mTickOffset, points[2].y - mTickOffset - mTickSize + yCorrection);
                mPath.lineTo(points[2].x + mTickOffset, points[2].y - mTickOffset);
                mPath.lineTo(points[2].x + mTickOffset + mTickSize - xCorrection, points[2].y - mTickOffset);

                mPath.moveTo(points[3].x - mTickOffset, points[3].y - mTickOffset - mTickSize + yCorrection);
                mPath.lineTo(points[3].x - mTickOffset, points[3].y - mTickOffset);
                mPath.lineTo(points[3].x - mTickOffset - mTickSize + xCorrection, points[3].y - mTickOffset);
            }

            // A first, wider pass in the inverted RGB colour is drawn under the normal pass,
            // giving the ticks a contrasting edge on any background.
            mTickPaint.setStrokeWidth(mTickThickness + 1);
            mTickPaint.setColor(Color.rgb(255 - Color.red(mTickColor), 255 - Color.green(mTickColor), 255 - Color.blue(mTickColor)));
            mTickPaint.setAlpha(mTickOpacity);
            canvas.drawPath(mPath, mTickPaint);

            // Restores the normal width and colour after the halo pass, so the paint is back in
            // the same state at the start of every draw.
            mTickPaint.setStrokeWidth(mTickThickness);
            mTickPaint.setColor(mTickColor);
            mTickPaint.setAlpha(mTickOpacity);
            canvas.drawPath(mPath, mTickPaint);
        }

        if (isActive) {
            // Each handle is a square of side 2 × halfCorner centred on its corner, matching the
            // area findTouchedQuadrant treats as that corner.
            moveDrawable.setBounds((int) points[0].x - halfCorner, (int) points[0].y - halfCorner, (int) points[0].x + halfCorner, (int) points[0].y + halfCorner);
            resizeDrawable1.setBounds((int) points[1].x - halfCorner, (int) points[1].y - halfCorner, (int) points[1].x + halfCorner, (int) points[1].y + halfCorner);
            resizeDrawable2.setBounds((int) points[2].x - halfCorner, (int) points[2].y - halfCorner, (int) points[2].x + halfCorner, (int) points[2].y + halfCorner);
            resizeDrawable3.setBounds((int) points[3].x - halfCorner, (int) points[3].y - halfCorner, (int) points[3].x + halfCorner, (int) points[3].y + halfCorner);

            // Tints are reapplied on every draw so the handle under the finger shows the active
            // colour while currentActivePoint is set.
            handleSelectedPointActive(currentActivePoint);

            moveDrawable.draw(canvas);
            resizeDrawable1.draw(canvas);
            resizeDrawable2.draw(canvas);
            resizeDrawable3.draw(canvas);
        }
    }

    /**
     * Adds the crop outline to mPath in clockwise direction, which the mask in onDraw depends on.
     * A circle's diameter and centre both come from the box width; the height is ignored.
     */
    private void createCropShape(PointF topLeft, PointF bottomRight) {
        switch (shape) {
            case Circle: {
                float radius = (bottomRight.x - topLeft.x) / 2;
                float px = topLeft.x + (bottomRight.x - topLeft.x) / 2;
                float py = topLeft.y + (bottomRight.x - topLeft.x) / 2;

                mPath.addCircle(px, py, radius, Path.Direction.CW);
                break;
            }
            default:
                mPath.addRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, Path.Direction.CW);
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while inactive lets the touch go to views underneath.
        if (!isActive)
            return false;

        float dX;
        float dY;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start.x = event.getX();
                start.y = event.getY();

                // Maps the touch to a region code, then to a corner index; any region that is not
                // a corner becomes 4.
                currentActivePoint = findTouchedQuadrant(start.x, start.y);
                currentActivePoint = interpretActivePointFromQuadrant(currentActivePoint);

                // The grid appears only when a corner (0 to 3) is grabbed.
                if (currentActivePoint < 4)
                    setShowGrid(true);

                // Not consuming ACTION_DOWN means this view receives no further events of the
                // gesture.
                if (currentActivePoint == 4) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // On release, a finished corner drag asks the CropperView to recentre; a gesture
                // with no active corner is reported as a click. The grid hide is then scheduled.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (currentActivePoint > -1) {
                        currentActivePoint = -1;
                        mCropperView.recentreCrop();
                    } else {
                        performClick();
                    }
                    setShowGrid(false);
                }

                // On ACTION_UP the active point has already been reset to -1, so the switch below
                // moves nothing for that event.
                dX = event.getX() - start.x;
                dY = event.getY() - start.y;

                switch (currentActivePoint) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // Works on a copy of the corner plus the delta. safelyPositionPoint clamps
                        // it and also moves the two neighbouring corners that share its x or y.
                        PointF movedPoint = new PointF(points[currentActivePoint].x, points[currentActivePoint].y);
                        movedPoint.x += dX;
                        movedPoint.y += dY;
                        points[currentActivePoint] = safelyPositionPoint(currentActivePoint, movedPoint);

                        invalidate();
                        break;
                    case 5:
                        movedPoint = new PointF(points[0].x, points[0].y);
                        if (shape == CropShape.Circle || shape == CropShape.Square)
                            movedPoint.x += dY / 2;
                        movedPoint.y += dY;
                        points[0] = safelyPositionPoint(0, movedPoint);
                        movedPoint = new PointF(points[1].x, points[1].y);
                        if (shape == CropShape.Circle || shape == CropShape.Square)
                            movedPoint.x -= dY / 2;
                        movedPoint.y += dY;
                        points[1] = safelyPositionPoint(1, movedPoint);

                        invalidate();
                        break;
                    case 6:
                        movedPoint = new PointF(points[0].x, points[0].y);
                        movedPoint.x += dX;
                        if (shape == CropShape.Circle || shape == CropShape.Square)
                            movedPoint.y += dX / 2;
                        points[0] = safelyPositionPoint(0, movedPoint);
                        movedPoint = new PointF(points[2].x, points[2].y);
                        movedPoint.x += dX;
                        if (shape == CropShape.Circle || shape == CropShape.Square)
                            movedPoint.y -= dX / 2;
                        points[2] = safelyPositionPoint(2, movedPoint);

                        invalidate();
                        break;
                    case 7:
                        movedPoint = new PointF(points[1].x, points[1].y);
                        movedPoint.x += dX;
                        if (shape == CropShape.Circle || shape == CropShape.Square)
                            movedPoint.y -= dX / 2;
                        points[1] = safelyPositionPoint(1, movedPoint);
                        movedPoint = new PointF(points[3].x, points[3].y);
                        movedPoint.x += dX;
                        if (shape == CropShape.Circle || shape == CropShape.Square)
                            movedPoint.y += dX / 2;
                        points[3] = safelyPositionPoint(3, movedPoint);

                        invalidate();
                        break;
                    case 8:
                        movedPoint = new PointF(points[2].x, points[2].y);
                        if (shape == CropShape.Circle || shape == CropShape.Square)
                            movedPoint.x -= dY / 2;
                        movedPoint.y += dY;
                        points[2] = safelyPositionPoint(2, movedPoint);
                        movedPoint = new PointF(points[3].x, points[3].y);
                        if (shape == CropShape.Circle || shape == CropShape.Square)
                            movedPoint.x += dY / 2;
                        movedPoint.y += dY;
                        points[3] = safelyPositionPoint(3, movedPoint);

                        invalidate();
                        break;
                }


                // start is set to the raw finger position even if the corner was clamped, so any
                // movement lost to clamping is not made up later.
                start.x = event.getX();
                start.y = event.getY();

                // Flags user interaction on every move and on release.
                this.mCropperView.setHasUserInteracted(true);
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return false;
    }

    /**
     * Classifies a touch into 9 regions using columns and rows of ±halfCorner around the left x,
     * right x, top y and bottom y. Codes 0, 2, 6 and 4 are the top-left, top-right, bottom-left
     * and bottom-right corners. For a box from (100, 100) to (400, 300) with halfCorner 25, a
     * touch at (390, 310) returns 4.
     */
    private int findTouchedQuadrant(float x, float y) {
        if (x <= (points[0].x + halfCorner) && x >= (points[0].x - halfCorner)) {
            if (y >= (points[0].y - halfCorner) && y <= (points[0].y + halfCorner)) {
                return 0;
            } else if (y >= (points[2].y - halfCorner) && y <= (points[2].y + halfCorner)) {
                return 6;
            } else {
                return 7;
            }
        } else if (x >= (points[1].x - halfCorner) && x <= (points[1].x + halfCorner)) {
            if (y >= (points[0].y - halfCorner) && y <= (points[0].y + halfCorner)) {
                return 2;
            } else if (y >= (points[2].y - halfCorner) && y <= (points[2].y + halfCorner)) {
                return 4;
            } else {
                return 3;
            }
        } else {
            if (y >= (points[0].y - halfCorner) && y <= (points[0].y + halfCorner)) {
                return 1;
            } else if (y >= (points[2].y - halfCorner) && y <= (points[2].y + halfCorner)) {
                return 5;
            } else {
                return 8;
            }
        }
    }

    /**
     * Resets every handle to the idle colour, then highlights only the one matching selectPoint;
     * any value outside 0 to 3 leaves all of them idle.
     */
    private void handleSelectedPointActive(int selectPoint) {
        DrawableCompat.setTint(moveDrawable, handleColor);
        DrawableCompat.setTint(resizeDrawable1, handleColor);
        DrawableCompat.setTint(resizeDrawable2, handleColor);
        DrawableCompat.setTint(resizeDrawable3, handleColor);

        if (selectPoint > -1) {
            if (selectPoint == 0) {
                DrawableCompat.setTint(moveDrawable, handleActiveColor);
            } else if (selectPoint == 1) {
                DrawableCompat.setTint(resizeDrawable1, handleActiveColor);
            } else if (selectPoint == 2) {
                DrawableCompat.setTint(resizeDrawable2, handleActiveColor);
            } else if (selectPoint == 3) {
                DrawableCompat.setTint(resizeDrawable3, handleActiveColor);
            }
        }
    }

    /**
     * Clamps a proposed corner position in this order: image bounds (only without padding), then
     * the view inset, then the minimum side and squareness against the opposite corner. Because
     * those last rules run last, they take precedence over the bounds clamps.
     */
    private PointF safelyPositionPoint(int selectedPoint, PointF point) {
        // Without padding, a corner may not leave the displayed image.
        if (!this.mCropperView.getPaddingEnabled()) {
            RectF imageRect = getImageRect();

            if (point.x < imageRect.left)
                point.x = imageRect.left;
            if (point.y < imageRect.top)
                point.y = imageRect.top;
            if (point.x > imageRect.right)
                point.x = imageRect.right;
            if (point.y > imageRect.bottom)
                point.y = imageRect.bottom;
        }

        // Keeps each corner at least inset pixels from every view edge, using the size from
        // layoutChange.
        if (point.x < inset)
            point.x = inset;
        if (point.y < inset)
            point.y = inset;
        if (point.x > widthView - inset)
            point.x = widthView - inset;
        if (point.y > heightView - inset)
            point.y = heightView - inset;

        // Top-left must stay at least minimumSideLength left of and above the bottom-right corner.
        // For a square or circle, the longer side is then pulled in to match the shorter one, but
        // never below the minimum side. For example, with bottom-right at (400, 400), minimum 100
        // and a proposal of (200, 250), minLen is 150 and x moves to 250.
        if (selectedPoint == 0) {
            if (points[3].x - minimumSideLength < point.x)
                point.x = points[3].x - minimumSideLength;
            if (points[3].y - minimumSideLength < point.y)
                point.y = points[3].y - minimumSideLength;

            if (shape == CropShape.Circle || shape == CropShape.Square) {
                float minLen = Math.max(Math.min(points[3].x - point.x, points[3].y - point.y), minimumSideLength);

                if (point.x < points[3].x - minLen)
                    point.x = points[3].x - minLen;
                if (point.y < points[3].y - minLen)
                    point.y = points[3].y - minLen;
            }

            // Moves the neighbouring corners so the four points stay a rectangle.
            points[1].y = point.y;
            points[2].x = point.x;
        }
        // Top-right is measured against left x (points[0]) and bottom y (points[3]).
        if (selectedPoint == 1) {
            if (points[0].x + minimumSideLength > point.x)
                point.x = points[0].x + minimumSideLength;
            if (points[3].y - minimumSideLength < point.y)
                point.y = points[3].y - minimumSideLength;

            if (shape == CropShape.Circle || shape == CropShape.Square) {
                float minLen = Math.max(Math.min(point.x - points[0].x, points[3].y - point.y), minimumSideLength);

                if (point.x > points[0].x + minLen)
                    point.x = points[0].x + minLen;
                if (point.y < points[3].y - minLen)
                    point.y = points[3].y - minLen;
            }

            points[3].x = point.x;
            points[0].y = point.y;
        }
        // Bottom-left is measured against right x (points[3]) and top y (points[0]).
        if (selectedPoint == 2) {
            if (points[3].x - minimumSideLength < point.x)
                point.x = points[3].x - minimumSideLength;
            if (points[0].y + minimumSideLength > point.y)
                point.y = points[0].y + minimumSideLength;

            if (shape == CropShape.Circle || shape == CropShape.Square) {
                float minLen = Math.max(Math.min(points[3].x - point.x, point.y - points[0].y), minimumSideLength);

                if (point.x < points[3].x - minLen)
                    point.x = points[3].x - minLen;
                if (point.y > points[0].y + minLen)
                    point.y = points[0].y + minLen;
            }

            points[0].x = point.x;
            points[3].y = point.y;
        }
        // Bottom-right is measured against the top-left corner. With top-left at (100, 100),
        // minimum 100 and a proposal of (350, 280), a square becomes 180 by 180, so x drops to
        // 280.
        if (selectedPoint == 3) {
            if (points[0].x + minimumSideLength > point.x)
                point.x = points[0].x + minimumSideLength;
            if (points[0].y + minimumSideLength > point.y)
                point.y = points[0].y + minimumSideLength;

            if (shape == CropShape.Circle || shape == CropShape.Square) {
                float minLen = Math.max(Math.min(point.x - points[0].x, point.y - points[0].y), minimumSideLength);

                if (point.x > points[0].x + minLen)
                    point.x = points[0].x + minLen;
                if (point.y > points[0].y + minLen)
                    point.y = points[0].y + minLen;
            }

            points[1].x = point.x;
            points[2].y = point.y;
        }
        // Returns the same object it received, now modified; callers that pass a points entry
        // change it in place.
        return point;
    }

    /**
     * Reports the box as left, top, width and height in view pixels, together with the
     * CropperView's maximum dimension.
     */
    public CropInfo getCropInfo() {
        return new CropInfo(points[0].x, points[0].y, points[3].x - points[0].x, points[3].y - points[0].y, mCropperView.getMaxDimension());
    }


    /**
     * Must be called with the view size before dragging, or the inset clamp works against a 0 by 0
     * view.
     */
    public void layoutChange(int width, int height) {
        widthView = width;
        heightView = height;
    }

    /**
     * Caches the image translation, horizontal scale and intrinsic size for the coordinate
     * mappings. When the drawable or matrix is null, or the drawable has no positive intrinsic
     * size (getIntrinsicWidth returns -1 for drawables without one), the previous cached values
     * are kept.
     */
    public void setDrawableMatrixInfo(Drawable sD, Matrix sM) {
        sourceImage = sD;
        sourceMatrix = sM;

        if (!(sourceImage == null || sourceMatrix == null) && sourceImage.getIntrinsicWidth() >= 1 && sourceImage.getIntrinsicHeight() >= 1) {
            float[] drawMatrix = new float[9];
            sourceMatrix.getValues(drawMatrix);

            drawableX = drawMatrix[Matrix.MTRANS_X];
            drawableY = drawMatrix[Matrix.MTRANS_Y];

            dScale = drawMatrix[Matrix.MSCALE_X];

            drawableW = sourceImage.getIntrinsicWidth();
            drawableH = sourceImage.getIntrinsicHeight();
        }
    }

    public void setCropperView(CropperView cropperView) {
        this.mCropperView = cropperView;
    }

    /**
     * Maps the box from view pixels to image pixels as (view − translation) / scale. With
     * translation 40 and scale 0.5, a corner at x 140 maps to 200. If dScale is still zero, float
     * division yields infinite or NaN values rather than throwing.
     */
    public RectF getCropRect() {
        this.mCropperView.getDrawableMatrixInfo();

        RectF cropRect = new RectF();
        cropRect.set((points[0].x - drawableX) / dScale, (points[0].y - drawableY) / dScale, (points[3].x - drawableX) / dScale, (points[3].y - drawableY) / dScale);
        return cropRect;
    }

    /**
     * Returns the displayed image's area in view pixels, computed from the cached translation,
     * intrinsic size and dScale.
     */
    public RectF getImageRect() {
        this.mCropperView.getDrawableMatrixInfo();

        RectF imageRect = new RectF();
        imageRect.set(drawableX, drawableY, drawableX + drawableW * dScale, drawableY + drawableH * dScale);
        return imageRect;
    }

    /**
     * Pulls the box back inside the displayed image, reading the matrix directly rather than the
     * cached fields. It returns true and redraws only if any corner changed, and returns false
     * without changes when no usable drawable or matrix is set.
     */
    public boolean shrinkToImageBoundaries() {
        this.mCropperView.getDrawableMatrixInfo();
        boolean retVal = false;

        if (sourceImage == null || sourceMatrix == null || !(sourceImage.getIntrinsicWidth() >= 1 && sourceImage.getIntrinsicHeight() >= 1))
            return retVal;

        float[] drawMatrix = new float[9];
        sourceMatrix.getValues(drawMatrix);

        float tempX = drawMatrix[Matrix.MTRANS_X];
        float tempY = drawMatrix[Matrix.MTRANS_Y];

        float tempW = sourceImage.getIntrinsicWidth();
        float tempH = sourceImage.getIntrinsicHeight();

        float scale = drawMatrix[Matrix.MSCALE_X];

        // A square or circle that crosses any image edge is replaced by the largest square centred
        // on the image. For a 400 by 300 image at scale 1 and offset (0, 0), that is (50, 0) to
        // (350, 300).
        if (shape == CropShape.Circle || shape == CropShape.Square) {
            if (points[0].x < tempX || points[0].y < tempY || points[3].x > tempX + tempW * scale || points[3].y > tempY + tempH * scale) {
                float centrePointX = tempX + tempW * scale / 2;
                float centrePointY = tempY + tempH * scale / 2;
                float radius = Math.min(tempW * scale, tempH * scale) / 2;

                points[0].x = centrePointX - radius;
                points[2].x = points[0].x;

                points[0].y = centrePointY - radius;
                points[1].y = points[0].y;

                points[3].x = centrePointX + radius;
                points[1].x = points[3].x;

                points[3].y = centrePointY + radius;
                points[2].y = points[3].y;

                retVal = true;
            }
        } else {
            // A rectangle is clipped edge by edge, keeping whatever part already lies inside the
            // image.
            if (points[0].x < tempX) {
                points[0].x = tempX;
                points[2].x = tempX;

                retVal = true;
            }

            if (points[0].y < tempY) {
                points[0].y = tempY;
                points[1].y = tempY;

                retVal = true;
            }

            if (points[3].x > tempX + tempW * scale) {
                points[3].x = tempX + tempW * scale;
                points[1].x = points[3].x;

                retVal = true;
            }

            if (points[3].y > tempY + tempH * scale) {
                points[3].y = tempY + tempH * scale;
                points[2].y = points[3].y;

                retVal = true;
            }
        }

        if (retVal)
            invalidate();

        return retVal;
    }

    /**
     * Equals fullCornerSize once init has run.
     */
    public int getInset() {
        return inset;
    }

    /**
     * Writes all four corners from one rectangle and redraws; it does not clamp or check that left
     * is less than right or top less than bottom.
     */
    public void setPoints(float left, float top, float right, float bottom) {
        points[0].x = left;
        points[2].x = left;

        points[0].y = top;
        points[1].y = top;

        points[1].x = right;
        points[3].x = right;

        points[3].y = bottom;
        points[2].y = bottom;

        invalidate();
    }

    /**
     * Rounds each edge to the nearest whole pixel before storing it.
     */
    public void setRectPoints(RectF cropRect) {
        setPoints(Math.round(cropRect.left), Math.round(cropRect.top), Math.round(cropRect.right), Math.round(cropRect.bottom));
    }

    /**
     * Runs the top-left and bottom-right corners through the clamps in place, which also updates
     * the other two corners, before reporting the box.
     */
    public CropInfo getCheckedCropInfo() {
        safelyPositionPoint(0, points[0]);
        safelyPositionPoint(3, points[3]);

        return getCropInfo();
    }

    /**
     * Turns the region codes for the top-left, top-right, bottom-left and bottom-right corners
     * into point indices 0 to 3; every other region returns 4, which onTouchEvent treats as no
     * corner.
     */
    private int interpretActivePointFromQuadrant(int quadrant) {
        switch (quadrant) {
            case 0:
                return 0;
            case 2:
                return 1;
            case 6:
                return 2;
            case 4:
                return 3;
            default:
                return 4;
        }
    }
}
