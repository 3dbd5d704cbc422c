package com.garnelin.kwikpay.cropper.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.garnelin.kwikpay.cropper.CropperView;
import com.garnelin.kwikpay.cropper.core.BitmapUtils;
import com.garnelin.kwikpay.cropper.core.CropInfo;
import com.garnelin.kwikpay.cropper.core.CropMatrix;

/**
 * Shows the picture under the overlay through its image matrix (a uniform scale plus a move), lets
 * the user pan and pinch-zoom it while active, and crops the loaded bitmap to the overlay's area.
 */
public class PictureView extends ImageView {

    public static final String TAG = "PictureView";
    /**
     * Fills the parts of a padded crop that lie outside the picture; JPEG output has no
     * transparency.
     */
    private static final int PADDING_COLOR = Color.WHITE;

    private CropperView mCropperView;
    private Bitmap mBitmap;
    private boolean isActive = false;
    private boolean allowsPadding = false;
    private float minZoom = 0;
    private float maxZoom = Float.MAX_VALUE;

    private final ScaleGestureDetector mScaleDetector;
    private float lastFocusX;
    private float lastFocusY;

    /**
     * The attributes are the CropperView's own, so they are not applied to this child.
     */
    public PictureView(Context context, AttributeSet attrs) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Matrix m = new Matrix(getImageMatrix());
                float scale = currentScale();
                float factor = Math.max(minZoom, Math.min(maxZoom, scale * detector.getScaleFactor())) / scale;
                m.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix(m);
                return true;
            }
        });
    }

    public void setCropperView(CropperView cropperView) {
        mCropperView = cropperView;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean allowsPadding() {
        return allowsPadding;
    }

    public void setAllowsPadding(boolean allowsPadding) {
        this.allowsPadding = allowsPadding;
    }

    public void setMinMaxZoom(float min, float max) {
        minZoom = min;
        maxZoom = max;
    }

    /**
     * CropperView sets the matrix for the new size itself, right after this call.
     */
    public void layoutChange(int width, int height) {
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    /**
     * Swaps the picture (a rotated copy) and keeps the current matrix, so the crop can still be
     * read through it.
     */
    public void replaceBitmap(Bitmap bitmap) {
        Matrix m = new Matrix(getImageMatrix());
        setImageBitmap(bitmap);
        setImageMatrix(m);
    }

    public Bitmap getLoadedBitmap() {
        return mBitmap;
    }

    public void release() {
        setImageDrawable(null);
        mBitmap = null;
    }

    public CropMatrix getCropMatrix() {
        float[] v = new float[9];
        getImageMatrix().getValues(v);
        return new CropMatrix(v[Matrix.MSCALE_X], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
    }

    /**
     * The overlay's current crop in bitmap pixels, or null when no picture is loaded.
     */
    public CropInfo getCropInfo() {
        return toBitmapSpace(mCropperView.getOverlayCropInfo());
    }

    /**
     * Crops the loaded bitmap to a crop given in view pixels. Returns null when there is no
     * picture or the crop holds none of it.
     */
    public Bitmap cropBitmap(CropInfo viewInfo) throws OutOfMemoryError {
        CropInfo info = toBitmapSpace(viewInfo);
        if (info == null)
            return null;
        return BitmapUtils.getCroppedBitmap(mBitmap, info);
    }

    /**
     * Maps a view-space crop back through the image matrix: bitmap = (view - move) / scale, each
     * edge rounded to the nearest whole pixel. With padding allowed, the part past the bitmap's
     * edges becomes padding.
     */
    private CropInfo toBitmapSpace(CropInfo view) {
        Drawable d = getDrawable();
        if (mBitmap == null || d == null || d.getIntrinsicWidth() < 1)
            return null;

        float[] v = new float[9];
        getImageMatrix().getValues(v);
        // view pixels per bitmap pixel (the drawable may be density-scaled from the bitmap)
        float scale = v[Matrix.MSCALE_X] * d.getIntrinsicWidth() / mBitmap.getWidth();
        float left = Math.round((view.x - v[Matrix.MTRANS_X]) / scale);
        float top = Math.round((view.y - v[Matrix.MTRANS_Y]) / scale);
        float right = Math.round(left + view.width / scale);
        float bottom = Math.round(top + view.height / scale);

        if (!allowsPadding)
            return new CropInfo(left, top, right - left, bottom - top, view.maxDim);

        float[] xs = split(left, right, mBitmap.getWidth());
        float[] ys = split(top, bottom, mBitmap.getHeight());
        return new CropInfo(xs[0], ys[0], xs[1], ys[1], view.maxDim, true, xs[2], ys[2], xs[3], ys[3], PADDING_COLOR);
    }

    /**
     * Splits [start, end] along one side of the bitmap into {inside start, inside length, length
     * before the bitmap, length after it}.
     */
    private static float[] split(float start, float end, float limit) {
        float inStart = Math.max(start, 0);
        float inEnd = Math.min(end, limit);
        if (inEnd <= inStart)
            return new float[]{0, 0, end - start, 0};
        return new float[]{inStart, inEnd - inStart, inStart - start, end - inEnd};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isActive || mBitmap == null)
            return false;

        mScaleDetector.onTouchEvent(event);

        // Panning follows the centre of the fingers still down, so a second finger does not make
        // the picture jump.
        int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0, sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip)
                continue;
            sumX += event.getX(i);
            sumY += event.getY(i);
            count++;
        }
        float focusX = sumX / count;
        float focusY = sumY / count;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                Matrix m = new Matrix(getImageMatrix());
                m.postTranslate(focusX - lastFocusX, focusY - lastFocusY);
                applyMatrix(m);
                break;
            case MotionEvent.ACTION_UP:
                mCropperView.setHasUserInteracted(true);
                break;
        }
        lastFocusX = focusX;
        lastFocusY = focusY;
        return true;
    }

    private float currentScale() {
        float[] v = new float[9];
        getImageMatrix().getValues(v);
        return v[Matrix.MSCALE_X];
    }

    /**
     * Moves the picture back so that it still covers the crop area (or, when smaller, stays inside
     * it), then shows it through the matrix.
     */
    private void applyMatrix(Matrix m) {
        Drawable d = getDrawable();
        CropInfo crop = mCropperView.getOverlayCropInfo();
        float[] v = new float[9];
        m.getValues(v);
        float dx = keepOver(v[Matrix.MTRANS_X], d.getIntrinsicWidth() * v[Matrix.MSCALE_X], crop.x, crop.width);
        float dy = keepOver(v[Matrix.MTRANS_Y], d.getIntrinsicHeight() * v[Matrix.MSCALE_X], crop.y, crop.height);
        m.postTranslate(dx, dy);
        setImageMatrix(m);
    }

    /**
     * How far to move a side of the picture [start, start + size] so that it covers [cropStart,
     * cropStart + cropSize], or lies inside it when it is the smaller.
     */
    private static float keepOver(float start, float size, float cropStart, float cropSize) {
        float end = start + size;
        float cropEnd = cropStart + cropSize;
        if (size >= cropSize) {
            if (start > cropStart)
                return cropStart - start;
            if (end < cropEnd)
                return cropEnd - end;
        } else {
            if (start < cropStart)
                return cropStart - start;
            if (end > cropEnd)
                return cropEnd - end;
        }
        return 0;
    }
}
