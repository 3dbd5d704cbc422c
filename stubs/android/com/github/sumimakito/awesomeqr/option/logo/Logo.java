// Stand-in for the AwesomeQR renderer's logo option (that library is not served): a picture put in the middle of the QR.
package com.github.sumimakito.awesomeqr.option.logo;

import android.graphics.Bitmap;

public class Logo {
    private Bitmap bitmap;
    private int borderRadius;
    private int borderWidth;
    private float scale = 0.2f;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getBorderRadius() {
        return borderRadius;
    }

    /**
     * Corner radius of the logo and its frame, in pixels.
     */
    public void setBorderRadius(int borderRadius) {
        this.borderRadius = borderRadius;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * Width in pixels of the frame, in the light colour, around the logo.
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public float getScale() {
        return scale;
    }

    /**
     * The logo's side as a share of the image's side.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }
}
