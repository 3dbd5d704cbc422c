// Stand-in for the AwesomeQR renderer (that library is not served): zxing encodes the content, and the code is drawn here in the given colours with the logo in the middle.
package com.github.sumimakito.awesomeqr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.sumimakito.awesomeqr.option.RenderOption;
import com.github.sumimakito.awesomeqr.option.color.Color;
import com.github.sumimakito.awesomeqr.option.logo.Logo;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Map;

public final class AwesomeQrRenderer {
    private AwesomeQrRenderer() {
    }

    public static RenderResult render(RenderOption option) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        ByteMatrix modules = Encoder.encode(option.getContent(), option.getEcl(), hints).getMatrix();

        int size = option.getSize();
        int border = option.getBorderWidth();
        Color color = option.getColor();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        // The code is written as pixels, each taking the colour of the module under its centre.
        float cell = (size - 2f * border) / modules.getWidth();
        float half = option.getPatternScale() / 2;
        int[] pixels = new int[size * size];
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                int colour = color.getBackground();
                if (px >= border && px < size - border && py >= border && py < size - border) {
                    colour = color.getLight();
                    float mx = (px + 0.5f - border) / cell, my = (py + 0.5f - border) / cell;
                    int x = Math.min((int) mx, modules.getWidth() - 1), y = Math.min((int) my, modules.getHeight() - 1);
                    float dx = mx - x - 0.5f, dy = my - y - 0.5f;
                    boolean inDot = option.getRoundedPatterns() ? dx * dx + dy * dy <= half * half
                            : Math.abs(dx) <= half && Math.abs(dy) <= half;
                    if (modules.get(x, y) == 1 && inDot)
                        colour = color.getDark();
                }
                pixels[py * size + px] = colour;
            }
        }
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);

        Canvas canvas = new Canvas(bitmap);
        Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
        light.setColor(color.getLight());

        Logo logo = option.getLogo();
        if (logo != null && logo.getBitmap() != null) {
            float side = size * logo.getScale();
            RectF logoRect = new RectF((size - side) / 2, (size - side) / 2, (size + side) / 2, (size + side) / 2);
            RectF frame = new RectF(logoRect);
            frame.inset(-logo.getBorderWidth(), -logo.getBorderWidth());
            canvas.drawRoundRect(frame, logo.getBorderRadius(), logo.getBorderRadius(), light);

            Path corners = new Path();
            corners.addRoundRect(logoRect, logo.getBorderRadius(), logo.getBorderRadius(), Path.Direction.CW);
            canvas.save();
            canvas.clipPath(corners);
            canvas.drawBitmap(logo.getBitmap(), null, logoRect, new Paint(Paint.FILTER_BITMAP_FLAG));
            canvas.restore();
        }
        return new RenderResult(bitmap);
    }
}
