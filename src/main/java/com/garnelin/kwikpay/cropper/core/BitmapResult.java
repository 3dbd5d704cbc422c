package com.garnelin.kwikpay.cropper.core;

import android.graphics.Bitmap;

/**
 * The cropped bitmap, which is null when the crop area held nothing of the picture.
 */
public class BitmapResult
{
    private final Bitmap bitmap;

    private BitmapResult(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static BitmapResult success(Bitmap bitmap)
    {
        return new BitmapResult(bitmap);
    }
}
