/*
 * Pictures are checked by decoding only their bounds, so no pixels are allocated. They are loaded
 * from a path or a Uri by decoding the bitmap first, then reading its EXIF orientation separately.
 * Both go through one shared transform step with the bitmap, degrees and scale. When the
 * orientation can't be read, this is only logged and the picture is kept as stored. Null comes
 * back only when the source can't be opened or doesn't decode.
 */
package com.garnelin.kwikpay.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Checks and loads pictures, turned upright by the orientation the camera wrote into them.
 */
public class ImageHelper {
    public static final String TAG = "ImageHelper";

    public static boolean isImage(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return isImage(in);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads from the open stream; the caller closes it.
     */
    public static boolean isImage(InputStream stream) {
        // A bounds-only decode fills outWidth and outHeight without a bitmap. When the data is not
        // a decodable picture they stay non-positive, so the test below fails.
        BitmapFactory.Options options = boundsOnly();
        BitmapFactory.decodeStream(stream, null, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * The picture at path, upright and scaled by factor (1 keeps its size). Null when it can't be
     * read.
     */
    public static Bitmap bitmapRotate(String path, double factor) {
        Bitmap bitmap;
        try (InputStream in = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + path, e);
            return null;
        }
        if (bitmap == null)
            return null;
        int degrees = 0;
        try {
            // ExifInterface opens the file again by its path, because the decoding stream is
            // already closed here.
            degrees = degreesOf(new ExifInterface(path));
        } catch (IOException e) {
            Log.e(TAG, "no orientation for " + path, e);
        }
        return transform(bitmap, degrees, (float) factor);
    }

    /**
     * The picture behind a file or content Uri, upright; null when it can't be read.
     */
    public static Bitmap bitmapFromURI(Uri uri, Context context) {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + uri, e);
            return null;
        }
        if (bitmap == null)
            return null;
        int degrees = 0;
        // ExifInterface reads a stream from Android 7 on; older ones show the picture as stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A second stream is needed because decoding consumed the first one and the try block
            // closed it.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                degrees = degreesOf(new ExifInterface(in));
            } catch (IOException e) {
                Log.e(TAG, "no orientation for " + uri, e);
            }
        }
        return transform(bitmap, degrees, 1f);
    }

    private static BitmapFactory.Options boundsOnly() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        return options;
    }

    private static int degreesOf(ExifInterface exif) {
        // Mirrored and transposed orientations fall to the default and give 0, so such pictures
        // are only scaled, never flipped.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    private static Bitmap transform(Bitmap bitmap, int degrees, float scale) {
        // Nothing to change, so the same bitmap instance comes back and no copy is made.
        if (degrees == 0 && scale == 1f)
            return bitmap;
        Matrix matrix = new Matrix();
        // The picture is rotated first, then scaled. For example, a 4000x3000 picture with
        // ROTATE_90 and factor 0.5 becomes 3000x4000 and then 1500x2000.
        matrix.postRotate(degrees);
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
