package com.garnelin.kwikpay.cropper.core;

/**
 * How the picture is shown: a uniform scale, then a move in view pixels.
 */
public class CropMatrix
{
    public final float scale;
    public final float xTrans;
    public final float yTrans;

    public CropMatrix(float scale, float xTrans, float yTrans)
    {
        this.scale = scale;
        this.xTrans = xTrans;
        this.yTrans = yTrans;
    }
}
