// Stand-in for the AwesomeQR renderer's result (that library is not served): the drawn QR bitmap.
package com.github.sumimakito.awesomeqr;

import android.graphics.Bitmap;

public class RenderResult {
    private final Bitmap bitmap;

    RenderResult(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
