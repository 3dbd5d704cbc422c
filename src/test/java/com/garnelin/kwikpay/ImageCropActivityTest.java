package com.garnelin.kwikpay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.garnelin.kwikpay.cropper.CropperView;
import com.garnelin.kwikpay.cropper.core.CropInfo;
import com.garnelin.kwikpay.cropper.core.CropShape;
import com.garnelin.kwikpay.models.CropperOptions;
import com.garnelin.kwikpay.models.FileData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCropActivityTest {

    @Test
    public void cropSavesTheChosenPartAtTheAskedSize() throws Exception {
        // 400x200 picture: left half red, right half blue
        BufferedImage picture = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 200; y++)
                picture.setRGB(x, y, x < 200 ? 0xFF0000 : 0x0000FF);
        File in = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.png");
        ImageIO.write(picture, "png", in);
        CropperOptions options = new CropperOptions();
        options.setShape(CropShape.Rectangle);
        options.setPadding(false);
        options.setMaxDimension(100);
        options.setImageFormat(Bitmap.CompressFormat.PNG);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageCropActivity.class)
                .putExtra(ImageCropActivity.BUNDLE_KEY, new FileData(in))
                .putExtra(ImageCropActivity.OPTION_KEY, options);
        Activity activity = Robolectric.buildActivity(ImageCropActivity.class, intent).setup().get();

        // drag the top-right handle to the middle of the picture: the left half is chosen
        CropperView cropper = activity.findViewById(R.id.cropper_view);
        CropInfo crop = cropper.getOverlayCropInfo();
        touch(cropper, MotionEvent.ACTION_DOWN, crop.x + crop.width, crop.y);
        touch(cropper, MotionEvent.ACTION_MOVE, crop.x + crop.width / 2, crop.y);
        touch(cropper, MotionEvent.ACTION_UP, crop.x + crop.width / 2, crop.y);
        activity.findViewById(R.id.btn_crop_done).performClick();

        FileData result = shadowOf(activity).getResultIntent().getParcelableExtra(ImageCropActivity.RESULT);
        BufferedImage saved = ImageIO.read(new File(result.getFilePath()));
        assertEquals(100, saved.getWidth());
        assertEquals(100, saved.getHeight());
        assertEquals(0xFFFF0000, saved.getRGB(2, 50));
        assertEquals(0xFFFF0000, saved.getRGB(97, 50));
    }

    private static void touch(CropperView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
