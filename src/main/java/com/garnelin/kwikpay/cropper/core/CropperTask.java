/*
 * Runs one Cropper's cropBitmap on a background thread and reports the outcome back on the main
 * thread. The outOfMemory flag is written in doInBackground and read in onPostExecute, so a memory
 * failure can be told apart from a plain null result. Only the first Cropper passed to execute is
 * used.
 */
package com.garnelin.kwikpay.cropper.core;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Crops off the main thread and tells the callback on it: onStarted, then onCropped, or onError
 * when nothing came out, or onOutOfMemoryError.
 */
public class CropperTask extends AsyncTask<Cropper, Void, Bitmap>
{
    private final CropperCallback callback;
    private boolean outOfMemory = false;

    public CropperTask(CropperCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute()
    {
        callback.onStarted();
    }

    @Override
    protected Bitmap doInBackground(Cropper... params)
    {
        try
        {
            return params[0].cropBitmap();
        }
        catch (OutOfMemoryError e)
        {
            outOfMemory = true;
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        // Checked first because after an OutOfMemoryError the bitmap is also null, and testing
        // null first would report it as a plain error.
        if (outOfMemory)
            callback.onOutOfMemoryError();
        else if (bitmap == null)
            callback.onError();
        else
            callback.onCropped(bitmap);
    }
}
