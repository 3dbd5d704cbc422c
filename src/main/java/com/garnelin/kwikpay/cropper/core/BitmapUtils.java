package com.garnelin.kwikpay.cropper.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapUtils
{
    /**
     * Retorna o Bitmap cortado por {@code info}.
     * Se {@code info.maxDim} for maior que -1, irá reduzir a imagem à esse tamanho. Se o bitmap resultado tiver
     * dimensão menor que 1, retorna nulo.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, CropInfo info) throws OutOfMemoryError, IllegalArgumentException
    {
        //se não tiver padding, faz o crop seguindo as coords dos pontos.
        if (!info.addPadding)
        {
            // Rounding the start up and the size down keeps the rectangle inside the fractional
            // crop area, e.g. x=10.4 and width=99.7 give x=11 and width=99.
            int x = (int) Math.ceil(info.x);
            int y = (int) Math.ceil(info.y);
            int width = (int) Math.floor(info.width);
            int height = (int) Math.floor(info.height);

            if (x < 0)
            {
                width += x;
                x = 0;
            }

            if (y < 0)
            {
                height += y;
                y = 0;
            }

            // Clamps the right edge to the bitmap, so x + width never exceeds getWidth().
            if (x + width > bitmap.getWidth())
                width = bitmap.getWidth() - x;

            if (y + height > bitmap.getHeight())
                height = bitmap.getHeight() - y;

            // An area that lies fully outside the bitmap ends up with a size below 1 and yields
            // null, not an exception.
            if (width < 1 || height < 1)
                return null;

            //Retorna uma Bitmap já cortada
            bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);

            return rescale(bitmap, info.maxDim);
        }
        else
        {
            //se tiver padding
            return rescale(addPadding(bitmap, info, info.paddingColor), info.maxDim);
        }
    }

    /**
     * Reduz o tamanho da bitmap passada para o tamanho definido por maxDim e matem a proporção da imagem.
     */
    public static Bitmap rescale(Bitmap bitmap, int maxDim)
    {
        // Any maxDim of -1 or less turns scaling off and returns the same instance.
        if (maxDim > -1)
        {
            Matrix matrix = new Matrix();
            if (bitmap.getWidth() > maxDim || bitmap.getHeight() > maxDim)
            {
                // The smaller ratio makes both sides fit, e.g. 4000x3000 with maxDim 1000 gives
                // min(0.25, 0.333) = 0.25, so 1000x750.
                float scale = Math.min(((float)maxDim/bitmap.getWidth()), ((float)maxDim/bitmap.getHeight()));

                matrix.postScale(scale, scale);

                // For large reductions it first filters down to twice the target and then halves
                // with the matrix. For example, 4000x3000 goes to 2000x1500 and then to 1000x750.
                if (scale < 1 && scale > 0 && maxDim * 2 < Math.min(bitmap.getWidth(), bitmap.getHeight()))
                {
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale * 2), (int) (bitmap.getHeight() * scale * 2), true);
                    matrix.reset();
                    matrix.postScale((float) .5, (float) .5);
                }

                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }

        return bitmap;
    }

    /**
     * Adiciona um padding segundo as propriedades de {@code info}. Se {@code bitmap} for nulo, retorna nulo.
     */
    public static Bitmap addPadding(Bitmap bitmap, CropInfo info, int color) throws OutOfMemoryError
    {
        if (bitmap == null)
            return null;

        Bitmap paddedBitmap = null;

        try
        {
            // The output size is the crop size plus the padding on both sides, floored, e.g. width
            // 99.6 + 10 + 10 gives 119.
            paddedBitmap = Bitmap.createBitmap((int) Math.floor(info.width + info.leftPadding + info.rightPadding), (int) Math.floor(info.height + info.topPadding + info.bottomPadding), bitmap.getConfig());

            Canvas canvas = new Canvas(paddedBitmap);
            // Fills the whole canvas first, so every area the bitmap does not cover keeps the
            // padding color.
            canvas.drawColor(color);

            RectF canvasRect = new RectF(info.leftPadding, info.topPadding, info.leftPadding + info.width, info.topPadding + info.height);
            RectF bitmapRect = new RectF(info.x, info.y, info.x + info.width, info.y + info.height);

            Rect canvasBounds = new Rect();
            Rect bitmapBounds = new Rect();
            canvasRect.round(canvasBounds);
            bitmapRect.round(bitmapBounds);

            // With no positive crop size nothing is drawn, and the result holds only the padding
            // color.
            if (info.width > 0 && info.height > 0)
                canvas.drawBitmap(bitmap, bitmapBounds, canvasBounds, null);

            return paddedBitmap;
        }
        catch (OutOfMemoryError e)
        {
            // Frees the partly built bitmap before rethrowing, so the caller's recovery has that
            // memory back.
            if (paddedBitmap != null && !paddedBitmap.isRecycled())
                paddedBitmap.recycle();

            throw e;
        }
    }
}
