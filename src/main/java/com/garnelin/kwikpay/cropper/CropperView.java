package com.garnelin.kwikpay.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garnelin.kwikpay.cropper.core.BitmapResult;
import com.garnelin.kwikpay.cropper.core.CropInfo;
import com.garnelin.kwikpay.cropper.core.CropMatrix;
import com.garnelin.kwikpay.cropper.core.CropResult;
import com.garnelin.kwikpay.cropper.core.CropShape;
import com.garnelin.kwikpay.cropper.core.CropState;
import com.garnelin.kwikpay.cropper.core.Cropper;
import com.garnelin.kwikpay.cropper.core.CropperCallback;
import com.garnelin.kwikpay.cropper.core.CropperTask;
import com.garnelin.kwikpay.cropper.views.OverlayView;
import com.garnelin.kwikpay.cropper.views.PictureView;

/**
 * This is the main crop element, it's built of two parts:
 * PictureView - responsible for showing the picture being cropped
 * OverlayView - responsible for the grey overlay on top of cropped out area
 *
 */
public class CropperView extends FrameLayout {

    public static final String TAG = "CropperView";
    // overlayRect is when the crop is rotated and used to rotate the
    // crop area correctly
    public RectF overlayRect = new RectF();
    private final boolean isGestureInProgress = false;
    public  EditOptions mEditOption = EditOptions.PICTURE;
    private static final int minViewPixels = 1;
    /**
     * -1 means no maximum dimension.
     */
    private int mMaxDim = -1;
    private PictureView mImageView;
    private OverlayView mOverLayView;

    private boolean hasUserInteractedBool = false;

    public CropperView(Context context) {
        super(context);
        init(context, null);
    }

    public CropperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CropperView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public CropperView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mImageView = new PictureView(context, attrs);
        mOverLayView = new OverlayView(context, attrs);

        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // The image is added at index 0 and the overlay at index 1, so the overlay is drawn on top
        // and both fill this view.
        addView(mImageView, 0, lp);
        addView(mOverLayView, 1, lp);

        // Both children keep a back reference to this view.
        mOverLayView.setCropperView(this);
        mImageView.setCropperView(this);
    }

    /**
     * PICTURE activates only the picture, CROPPER activates both views, and NONE deactivates both.
     */
    public void setEditMode(EditOptions option)
    {
        Log.e(TAG,"mode set to: "+option.toString());
        mEditOption = option;
        switch (mEditOption)
        {
            case PICTURE:
                mImageView.setActive(true);
                mOverLayView.setActive(false);
                break;
            case CROPPER:
                mImageView.setActive(true);
                mOverLayView.setActive(true);
                break;
            default:
                mImageView.setActive(false);
                mOverLayView.setActive(false);
                break;

        }

    }

    public EditOptions getEditMode()
    {
        return mEditOption;
    }

    public void setCropShape(CropShape cropShape)
    {
        if (mOverLayView != null) {
            mOverLayView.setShape(cropShape);
        }
    }

    public CropShape getShape()
    {
        if (mOverLayView != null) {
            return mOverLayView.getShape();
        }
        else {
            return null;
        }
    }
    public boolean getPaddingEnabled() {
        return mImageView.allowsPadding();
    }

    public void setPaddingEnabled(boolean paddingEnabled) {
        mImageView.setAllowsPadding(paddingEnabled);
    }

    /**
     * Force show grid, even if disabled
     * @param autoHides whether the grid is automatically hidden
     */
    public void forceGrid(boolean autoHides) {
        if (mOverLayView != null) {
            mOverLayView.forceGrid(autoHides);
        }
    }

    /**
     * Set whether the grid will be visible or not
     * @param gridEnabled whether grid can be shown or not
     */
    public void setGridEnabled(boolean gridEnabled) {
        if (mOverLayView != null) {
            mOverLayView.setShowGrid(gridEnabled);
        }
    }

    /**
     * Get whether the grid is enabled or not
     * @return grid can be visible or not
     */
    public boolean hasGridEnabled() {
        if (mOverLayView != null) {
            return mOverLayView.getShowGrid();
        } else {
            return false;
        }
    }

    /**
     * Force show ticks, even if disabled
     * @param autoHides whether the ticks are automatically hidden
     */
    public void forceTicks(boolean autoHides) {
        if (mOverLayView != null) {
            mOverLayView.forceTicks(autoHides);
        }
    }

    /**
     * Set whether the ticks will be visible or not
     * @param enabled whether ticks can be shown or not
     */
    public void setTicksEnabled(boolean enabled) {
        if (mOverLayView != null) {
            mOverLayView.setShowTicks(enabled);
        }
    }

    /**
     * Get whether the ticks is enabled or not
     * @return ticks can be visible or not
     */
    public boolean hasTicksEnabled() {
        if (mOverLayView != null) {
            return mOverLayView.getShowTicks();
        } else {
            return false;
        }
    }

    /**
     * Set whether the grid can be seen or not
     *
     * @param gridsEnabled boolean
     */
    public void setGridsEnabled(boolean gridsEnabled) {
        if (mOverLayView != null) {
            mOverLayView.setShowGrid(gridsEnabled);
        }
    }


    /**
     * Check for any types of changes to the crop markers.
     *
     * @return whether the crop markers have changed
     */
    public boolean hasChanged() {
        // The crop rect is compared, truncated to int, against the full drawable bounds. It counts
        // as unchanged only when it covers the whole image. A drawable must be set before calling
        // this.
        RectF r = mOverLayView.getCropRect();

        return (((int) r.left != 0) || ((int) r.top != 0) ||
                ((int) r.right != mImageView.getDrawable().getIntrinsicWidth()) ||
                ((int) r.bottom != mImageView.getDrawable().getIntrinsicHeight()));
    }

    /**
     * @return whether both dimensions of the image are within the max dimension, if one is set
     */
    public boolean fitsMaxDim() {
        // A negative value means no limit was set. A dimension equal to the limit still fits.
        if (mMaxDim < 0) return true;
        return !(mImageView.getDrawable().getIntrinsicWidth() > mMaxDim ||
                mImageView.getDrawable().getIntrinsicHeight() > mMaxDim);
    }

    /**
     * Prepares the views to be discarded from memory
     */
    public void release() {
        if (mImageView != null) {
            mImageView.release();
        }
    }

    /**
     * Set a bitmap to display
     *
     * @param bitmap that will appear on the screen
     */
    public void setImageBitmap(Bitmap bitmap) {
        if (mImageView != null) {
            mImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * The maximum number of pixels for a dimension of the image when cropping
     * @param maxDim maximum amount of pixels for any dimension of the final image
     */
    public void setMaxDimensions(int maxDim) {
        mMaxDim = maxDim;
    }

    /**
     * Gets the maximum number of pixels for a dimension of the image when cropping
     * if it has been set, otherwise will return -1
     * @return Maximum number of pixels of the cropped images any dimension
     */
    public int getMaxDimension(){
        return mMaxDim;
    }

    /**
     * Recentres the crop markers
     */
    public void recentreCrop() {
        layoutsToCentre(getWidth(), getHeight());
    }

    /**
     * This pushes the current drawable and image matrix to the overlay; it returns nothing.
     */
    public void getDrawableMatrixInfo() {
        mOverLayView.setDrawableMatrixInfo(mImageView.getDrawable(), mImageView.getImageMatrix());

    }

    /**
     * Used to check whether the overlay has been moved or the crop zoomed
     * at all before rotating. If it has, don't change these properties,
     * otherwise, set to the new size
     *
     * @return whether the user has interacted with the crop
     */
    public boolean hasUserInteracted() {
        return hasUserInteractedBool;
    }

    /**
     * This must be true before a layout for the current crop rect to be kept instead of being
     * reset.
     */
    public void setHasUserInteracted(boolean isTrue) {
        hasUserInteractedBool = isTrue;
    }

    public void rotateCropOverlay(int diff) {
        overlayRect = mOverLayView.getCropRect();
        Drawable drawable = mImageView.getDrawable();
        // Without a drawable there are no bounds to rotate against.
        if (drawable == null) {
            return;
        }
        // diff must be 1 or -1; any other value leaves the overlay unchanged. overlayRect is in
        // drawable coordinates here. Clockwise with drawable height 100 maps (10,20,50,80) to
        // (20,10,80,50).
        if (diff == 1) {
            // 90 deg clockwise
            overlayRect.set(
                    drawable.getIntrinsicHeight() - overlayRect.bottom,
                    overlayRect.left,
                    drawable.getIntrinsicHeight() - overlayRect.top,
                    overlayRect.right);
        } else if (diff == -1) {
            // 90 deg anticlockwise
            overlayRect.set(overlayRect.top,
                    drawable.getIntrinsicWidth() - overlayRect.right,
                    overlayRect.bottom,
                    drawable.getIntrinsicWidth() - overlayRect.left);
        } else {
            return;
        }
        // The rotated rect is mapped through the image matrix into view coordinates before it is
        // handed to the overlay.
        Matrix m = mImageView.getImageMatrix();
        m.mapRect(overlayRect);
        mOverLayView.setRectPoints(overlayRect);
    }

    /**
     * Hides the grid on the overlay
     */
    public void gridOff() {
        mOverLayView.setShowGrid(false);
    }

    /**
     * Shows the grid on the overlay
     */
    public void gridOn() {
        mOverLayView.setShowGrid(true);
    }

    public boolean shrinkToSides() {
        // This returns false without touching the overlay when padding is enabled.
        if (getPaddingEnabled()) {
            // Don't want to set bounds if using padding
            return false;
        }
        return mOverLayView.shrinkToImageBoundaries();
    }

    /**
     * Sets the final crop points in case they are given
     *
     * @param cropInfo The crop info that will be set on the overlay view
     */
    public void setOverlayCropInfo(CropInfo cropInfo) {
        // Width and height are converted into right and bottom edges.
        mOverLayView.setPoints(cropInfo.x, cropInfo.y,
                cropInfo.x + cropInfo.width, cropInfo.y + cropInfo.height);
    }

    /**
     * This always reports success; an OutOfMemoryError from cropping propagates to the caller.
     */
    public BitmapResult getCroppedBitmap() throws OutOfMemoryError {
        return BitmapResult.success(mImageView.cropBitmap(mOverLayView.getCheckedCropInfo()));
    }
    /**
     * Produces the final crop info from the shown info on the screen.
     *
     * @return A CropResult containing position of crop relative to original bitmap, its width and height.
     */
    public CropResult getCropInfo() {
        CropInfo crop = mImageView.getCropInfo();
        // A null crop from the picture view is reported as an error result.
        if (crop != null) {
            return CropResult.success(crop);
        }
        return CropResult.error();
    }
    /**
     * This returns STARTED immediately; the crop result arrives through the callback.
     */
    public CropState getCroppedBitmapAsync(CropperCallback callback) {
        new CropperTask(callback).execute(new Cropper(mImageView.getCropInfo(), mImageView.getLoadedBitmap()));

        return CropState.STARTED;
    }

    public void replaceBitmap(Bitmap newBitmap) {
        mImageView.replaceBitmap(newBitmap);
    }

    public CropMatrix getCropMatrix() {
        return mImageView.getCropMatrix();
    }
    public CropInfo getOverlayCropInfo() {
        return mOverLayView.getCropInfo();
    }

    /**
     * Layout change has triggered,
     * therefore the view needs to be placed back in it's initial place
     *
     * @param changed whether the right,top,bottom or left has changed
     * @param left    of the view with relation to parent
     * @param top     of the view with relation to parent
     * @param right   of the view with relation to parent
     * @param bottom  of the view with relation to parent
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-centring happens only when the bounds actually change; recentreCrop forces it.
        if (changed) {
            layoutsToCentre(right - left, bottom - top);
        }
    }

    /**
     * Inset the pictures to a position where they are easy to work with in terms of positions and zooms
     * basically to where they are inside the overlay view.
     * @param width of the parent view
     * @param height of the parent view
     */
    private void layoutsToCentre(int width, int height) {
        // Both children get the new size before anything else, so they are sized correctly even
        // when there is no drawable and the method returns early below.
        this.mOverLayView.layoutChange(width, height);
        this.mImageView.layoutChange(width, height);
        // The inset is read after layoutChange so that it reflects the new size.
        int inset = this.mOverLayView.getInset();
        Drawable d = mImageView.getDrawable();
        if (d == null) {
            return;
        }
        Matrix imgMatr;
        float cx = width / 2f;
        float cy = height / 2f;

        int drawableWidth = d.getIntrinsicWidth();
        int drawableHeight = d.getIntrinsicHeight();
        // When the user has interacted, the current crop rect is kept; otherwise a default crop
        // over the image is built.
        if (hasUserInteracted()) {
            // CropInfo is the currently shown crop region if the user
            // has interacted with the crop
            overlayRect = mOverLayView.getCropRect();
        } else {
            // If this is a new crop, set the crop region to centered around the
            // picture
            if (mOverLayView.getShape() == CropShape.Rectangle){
                // If rectangle just set the edges to the picture edges
                overlayRect.set(0, 0, drawableWidth, drawableHeight);
            } else {
                // Otherwise set a centred square crop region, covering the whole
                // picture with padding or fitting inside it without
                int side =
                        (mImageView.allowsPadding()) ?
                                Math.max(drawableWidth, drawableHeight) :
                                Math.min(drawableWidth, drawableHeight);
                // A centred square in drawable coordinates. For a 400x300 image, padding gives
                // side 400 and (0,-50,400,350); without padding, side 300 gives (50,0,350,300).
                overlayRect.set((drawableWidth - side) / 2f, (drawableHeight - side) / 2f,
                        (drawableWidth + side) / 2f, (drawableHeight + side) / 2f);
            }
        }
        // This is the image's own aspect ratio, used only for the minimum zoom. crop_ar is the
        // ratio of the crop region.
        float image_ar = (float) drawableWidth / (float) drawableHeight;
        double crop_ar = (double) overlayRect.width() / (double) overlayRect.height();
        float over_width = width - 2 * inset;
        float over_height = height - 2 * inset;
        float over_ar = over_width / over_height;
        imgMatr = new Matrix();
        float scale, tx, ty;
        // Example: a 1000x800 view with inset 50 gives a 900x700 overlay area, ratio about 1.286.
        // A 400x300 crop has ratio 1.333, so it fills the width and is centred vertically.
        if (crop_ar > over_ar) {
            // Crop is wider than the overlay aspect ratio, zoom to the width
            float zoomedWidth = (float) ((width - 2.0 * inset) / (2 * crop_ar));
            tx = inset;
            ty = cy - zoomedWidth;
            mOverLayView.setPoints(tx, ty, width - inset, cy + zoomedWidth);

            // The drawableHeight terms cancel, leaving overlay height / crop height. In the
            // example that is 675 / 300 = 2.25.
            scale = zoomedWidth * 2 / (float) drawableHeight * drawableHeight / overlayRect.height();
        } else {
            // Crop is taller than the overlay aspect ratio, zoom to the height
            float zoomedHeight = (float) ((height - 2.0 * inset) * crop_ar / 2);
            tx = cx - zoomedHeight;
            ty = inset;
            mOverLayView.setPoints(tx, ty, cx + zoomedHeight, height
                    - inset);

            // The drawableWidth terms cancel, leaving overlay width / crop width.
            scale = (float) ((double) zoomedHeight * 2 / drawableWidth * drawableWidth
                    / overlayRect.width());
        }
        // This is the zoom at which the whole drawable just fits the overlay area. In the example,
        // 900 / 400 = 2.25.
        float overlayMinDim =
                (over_ar > image_ar) ?
                        over_height / (float) drawableHeight :
                        over_width / (float) drawableWidth;
        // This reads the view's current size rather than the width and height parameters.
        float overlayMaxDim =
                ((mImageView.allowsPadding()) ?
                        Math.max(getWidth(), getHeight()) :
                        Math.min(getWidth(), getHeight())) - inset;
        mImageView.setMinMaxZoom(overlayMinDim, overlayMaxDim);

        // Bitmap filtering is turned off when the image is enlarged and on when it is shown at 1:1
        // or smaller.
        d.setFilterBitmap(!(scale > 1.f));
        imgMatr.setScale(scale, scale);

        // Move drawable so that the crop region's top left corner matches the mOverLayView
        imgMatr.postTranslate(tx - overlayRect.left * scale,
                ty - overlayRect.top * scale);


        // The overlay is given the same matrix right after the image, so that it maps between
        // screen and drawable coordinates the same way the image does.
        mImageView.setImageMatrix(imgMatr);
        mOverLayView.setDrawableMatrixInfo(d, imgMatr);

    }

    public enum EditOptions {
        NONE,
        PICTURE,
        CROPPER
    }
}
