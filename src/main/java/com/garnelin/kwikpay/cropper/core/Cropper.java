package com.garnelin.kwikpay.cropper.core;

import android.graphics.Bitmap;

public class Cropper
{
    private static final String TAG = "Cropper";
    /**
     * The {@link CropInfo} used by this Cropper
     */
    public final CropInfo cropInfo;
    /**
     * The {@link Bitmap} used by this Cropper
     */
    public final Bitmap originalBitmap;

    public Cropper(CropInfo cropInfo, Bitmap originalBitmap)
    {
        this.cropInfo = cropInfo;
        this.originalBitmap = originalBitmap;
    }

    /**
     * Inicia uma {@link android.os.AsyncTask} que irá buscar a {@link Bitmap} cortada segundo as propriedades de {@link #cropInfo}.
     *
     * @return {@link CropState#STARTED}.
     */
    public CropState crop(CropperCallback callback)
    {
        // Each call starts a new task, so repeated calls run independent crops. STARTED means only
        // that the task was launched.
        new CropperTask(callback).execute(this);
        return CropState.STARTED;
    }

    /**
     * Runs on the caller's thread. It returns null for an empty crop area and can throw
     * OutOfMemoryError.
     */
    public Bitmap cropBitmap() throws IllegalArgumentException {
        return BitmapUtils.getCroppedBitmap(originalBitmap, cropInfo);
    }
}
