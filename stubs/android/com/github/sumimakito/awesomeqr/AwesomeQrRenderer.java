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
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color.getBackground());

        Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
        light.setColor(color.getLight());
        // Square dots are drawn unsmoothed so that neighbours join without seams.
        Paint dark = new Paint(option.getRoundedPatterns() ? Paint.ANTI_ALIAS_FLAG : 0);
        dark.setColor(color.getDark());
        canvas.drawRect(border, border, size - border, size - border, light);

        float cell = (size - 2f * border) / modules.getWidth();
        float inset = cell * (1 - option.getPatternScale()) / 2;
        RectF dot = new RectF();
        for (int y = 0; y < modules.getHeight(); y++) {
            for (int x = 0; x < modules.getWidth(); x++) {
                if (modules.get(x, y) != 1)
                    continue;
                dot.set(border + x * cell + inset, border + y * cell + inset,
                        border + (x + 1) * cell - inset, border + (y + 1) * cell - inset);
                if (option.getRoundedPatterns())
                    canvas.drawOval(dot, dark);
                else
                    canvas.drawRect(dot, dark);
            }
        }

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
