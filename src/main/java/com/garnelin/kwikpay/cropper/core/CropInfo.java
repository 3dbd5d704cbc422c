package com.garnelin.kwikpay.cropper.core;

/**
 * A crop area. The overlay gives it in view pixels, with no padding. PictureView turns it into
 * bitmap pixels: then x, y, width and height are the part inside the bitmap, and the four paddings
 * are how far the crop reaches past each edge, filled with paddingColor when addPadding is set.
 * maxDim is the largest side of the result, -1 for no limit.
 */
public class CropInfo
{
    public final float x;
    public final float y;
    public final float width;
    public final float height;
    public final int maxDim;

    public final boolean addPadding;
    public final float leftPadding;
    public final float topPadding;
    public final float rightPadding;
    public final float bottomPadding;
    public final int paddingColor;

    public CropInfo(float x, float y, float width, float height, int maxDim)
    {
        this(x, y, width, height, maxDim, false, 0, 0, 0, 0, 0);
    }

    public CropInfo(float x, float y, float width, float height, int maxDim, boolean addPadding,
                    float leftPadding, float topPadding, float rightPadding, float bottomPadding, int paddingColor)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.maxDim = maxDim;
        this.addPadding = addPadding;
        this.leftPadding = leftPadding;
        this.topPadding = topPadding;
        this.rightPadding = rightPadding;
        this.bottomPadding = bottomPadding;
        this.paddingColor = paddingColor;
    }
}
