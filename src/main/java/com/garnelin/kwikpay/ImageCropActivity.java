/*
 * Lets the user crop and rotate an image passed in as a FileData parcel, then writes the result to
 * app storage and returns it to the caller. onCreate checks and decodes the source and sets up the
 * CropperView from CropperOptions, using the defaults when none are passed. originalBitmap stays
 * untouched while imageBitmap holds the working copy. Rotate and reset always rebuild imageBitmap
 * from originalBitmap, and rotations tracks the quarter turns. On done, onClick decides whether a
 * new file must be written and saves it through saveFinalImageData, then shrinks it until it fits
 * maxFileSize and returns it under RESULT with RESULT_OK.
 */
package com.garnelin.kwikpay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.garnelin.kwikpay.cropper.CropperView;
import com.garnelin.kwikpay.cropper.core.BitmapUtils;
import com.garnelin.kwikpay.helpers.FileOperationsHelper;
import com.garnelin.kwikpay.helpers.ImageHelper;
import com.garnelin.kwikpay.models.CropperOptions;
import com.garnelin.kwikpay.models.FileData;

import java.io.File;
import java.io.FileOutputStream;

public class ImageCropActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "ImageCropActivity";
    /**
     * Extra key for the source FileData parcel; without a usable entry the screen finishes at once
     * and sets no result.
     */
    public static final String BUNDLE_KEY = "bundle_key_crop";
    /**
     * Optional extra key for CropperOptions; when it is absent, the defaults from new
     * CropperOptions() stay in place.
     */
    public static final String OPTION_KEY = "options_key_crop";
    /**
     * Key of the FileData parcel put in the result Intent on success.
     */
    public static final String RESULT     = "result_crop";

    private CropperView cropperView;
    private CropperOptions options;
    private Bitmap imageBitmap = null;
    private Bitmap originalBitmap = null;
    private FileData imgData = null;
    /**
     * Quarter turns currently applied to originalBitmap, kept in 0 to 3; together with
     * cropperView.hasChanged it decides whether done must write a new file.
     */
    private Integer rotations;
    private Boolean wait_for_rotate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds leaked-closeable detection on top of the current VM policy instead of replacing it.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder(StrictMode.getVmPolicy())
                .detectLeakedClosableObjects()
                .build());
        setContentView(R.layout.activity_image_crop);

        rotations = 0;
        options = new CropperOptions();


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imgData = extras.getParcelable(BUNDLE_KEY);
            if (extras.containsKey(OPTION_KEY))
                options = extras.getParcelable(OPTION_KEY);
        }

        // The source must carry a URI and pass isLegitimateFile; otherwise the activity finishes
        // without calling setResult, so the caller receives RESULT_CANCELED.
        if (imgData == null || !imgData.hasUriSet() || !imgData.isLegitimateFile(true, getApplicationContext())) {
            Log.e(TAG, "File data passed in is broken");
            finish();
            return;
        }

        // set up button click listeners for the various buttons in the layout
        LinearLayout btn_left = findViewById(R.id.btn_rotate_left);
        btn_left.setOnClickListener(this);

        LinearLayout btn_right = findViewById(R.id.btn_rotate_right);
        btn_right.setOnClickListener(this);

        LinearLayout btn_reset = findViewById(R.id.btn_crop_reset);
        btn_reset.setOnClickListener(this);

        LinearLayout btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        LinearLayout btn_done = findViewById(R.id.btn_crop_done);
        btn_done.setOnClickListener(this);

        cropperView = findViewById(R.id.cropper_view);

        if (options.isEditable())
            cropperView.setEditMode(CropperView.EditOptions.CROPPER);
        else
            cropperView.setEditMode(CropperView.EditOptions.PICTURE);


        if (options.gridsEnabled())
            cropperView.forceGrid(true);

        cropperView.setPaddingEnabled(options.padding());
        cropperView.setCropShape(options.shape());
        cropperView.setMaxDimensions(options.maxDimension());

        originalBitmap = ImageHelper.bitmapFromURI(imgData.getFileUri(), this);
        // A picture that can't be decoded closes the screen without a result too.
        if (originalBitmap == null) {
            Log.e(TAG, "File data passed in can't be decoded");
            finish();
            return;
        }
        // A mutable ARGB_8888 copy is shown so originalBitmap stays unchanged for later resets and
        // rotations.
        imageBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (imageBitmap != null) {
            cropperView.setImageBitmap(imageBitmap);
        }
    }

    @Override
    public void onClick(View v) {

        int vid = v.getId();

        if (vid == R.id.btn_back) {
            onBackPressed();

        } else if (vid == R.id.btn_rotate_left) {
            RotateImage(-1);

        } else if (vid == R.id.btn_rotate_right) {
            RotateImage(1);

        } else if (vid == R.id.btn_crop_reset) {
            ResetCropView();

        } else if (vid == R.id.btn_crop_done) {

            FileData outputFileData = this.imgData;

            // For an untouched, unrotated image, the input file is returned as it is, unless it
            // exceeds the max dimension; then it is rescaled and written as a new file.
            if (!cropperView.hasChanged() && rotations == 0) {

                if (!cropperView.fitsMaxDim()) {
                    Log.e(TAG, "Cropper didn't do something and image too many pixels");
                    // we haven't done anything and we have too many pixels
                    Bitmap scaledBitmap = BitmapUtils.rescale(imageBitmap, cropperView.getMaxDimension());
                    outputFileData = saveFinalImageData(scaledBitmap, options.storageFolder(), options.quality());
                    scaledBitmap.recycle();
                }

            } else {

                Log.e(TAG, "Cropper did something");
                // we've cropped, resize, requality and move
                try {
                    // A null cropped result from the view is caught here and the tap is ignored,
                    // leaving the screen open.
                    imageBitmap = cropperView.getCroppedBitmap().getBitmap().copy(Bitmap.Config.ARGB_8888, true);

                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                    return;
                }

                outputFileData = saveFinalImageData(imageBitmap, options.storageFolder(), options.quality());
            }

            // With storeLocally set, a result outside getTargetFolder, such as the untouched input
            // file, is written again into the target folder from imageBitmap.
            if (options.storeLocally() && !FileOperationsHelper.inTargetFolder(getTargetFolder(), outputFileData)) {
                Log.e(TAG, "Force me to save this locally!");
                outputFileData = saveFinalImageData(imageBitmap, options.storageFolder(), options.quality());
            }

            // saveFinalImageData returns null when writing fails; done then returns early and the
            // screen stays open.
            if (outputFileData == null) {
                Log.e(TAG, "something fucked up!");
                return;
            }

            // A maxFileSize of zero or less turns the byte limit off.
            if (options.maxFileSize() > 0 && outputFileData.getFileSize() > options.maxFileSize()) {
                Log.e(TAG, "I'm way too big too many bytes - server says no! msz: " + options.maxFileSize() + " fsz: " + outputFileData.getFileSize());
                // Each pass works out how many pixels fit the byte limit at the current
                // pixels-per-byte ratio and rescales imageBitmap to that size. Example: 2000x1000
                // at 800000 bytes with a 200000 limit gives 2.5 pixels per byte and aspect 2. Then
                // sqrt(200000*2.5/2) is 500, the larger of 500 and 1000 is 1000, and 1000 goes to
                // rescale.
                while (outputFileData.getFileSize() > options.maxFileSize()) {
                    float pixelsPerByte;
                    float fileSize;
                    int newWidth, newHeight;

                    // A negative width means the file's dimensions are unknown, so the bitmap size
                    // is used and the byte count is estimated at 0.15 bytes per pixel, about 6.67
                    // pixels per byte.
                    if (outputFileData.getWidth() < 0) {
                        newWidth = imageBitmap.getWidth();
                        newHeight = imageBitmap.getHeight();
                        fileSize = newWidth * newHeight * 0.15f;
                    } else {
                        newWidth = outputFileData.getWidth();
                        newHeight = outputFileData.getHeight();
                        fileSize = outputFileData.getFileSize();
                    }

                    pixelsPerByte = newWidth * newHeight / fileSize;
                    float aspect = (float)newWidth / (float)newHeight;

                    float newDim = (float) Math.sqrt(options.maxFileSize() * pixelsPerByte / aspect);
                    newDim = (float) Math.max(Math.floor(newDim), Math.floor(newDim * aspect));

                    // keep the new dimension below the current largest side
                    if (newDim > Math.max(newWidth, newHeight)) {
                        newDim = Math.max(newWidth, newHeight) - 1;
                    }

                    Bitmap rescaledBitmap = BitmapUtils.rescale(imageBitmap, (int) newDim);
                    outputFileData = saveFinalImageData(rescaledBitmap, options.storageFolder(), options.quality());
                    Log.i(TAG, "File size too large: " + fileSize + " - rescaled to [" + newDim + " x " + newDim * aspect + "] new size: " + outputFileData.getFileSize());
                    rescaledBitmap.recycle();
                }
            }

            // Otherwise, all is well and return
            Log.e(TAG, "I've reached the end - kill me! fs:" + outputFileData.getFileSize());
            Intent data = new Intent();

            Bundle bundle = new Bundle();
            bundle.putParcelable(RESULT, outputFileData);

            data.putExtras(bundle);
            // The returned FileData is either the input unchanged or a newly written file under
            // the storage folder.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Directory named by the app name with options.storageFolder below it; used both to check
     * where a result lives and to resolve duplicates when saving.
     */
    public File getTargetFolder() {
        return FileOperationsHelper.getStorageDirectory(getString(R.string.app_name) + File.separator + options.storageFolder());
    }

    @Override
    public void onBackPressed() {
        // Back only finishes, with RESULT_CANCELED, when the activity was started for a result;
        // otherwise the key does nothing.
        if (getCallingActivity() != null) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageBitmap = null;
        cropperView = null;
    }

    /**
     * Restores a fresh mutable copy of originalBitmap, clears the view's user-interaction flag and
     * zeroes rotations, so a following done treats the image as untouched, then recentres the
     * crop.
     */
    private void ResetCropView() {

        imageBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        cropperView.setHasUserInteracted(false);
        rotations = 0;
        if (imageBitmap != null) {
            cropperView.setImageBitmap(imageBitmap);
            cropperView.recentreCrop();
        }
    }

    private void RotateImage(int dir) {
        // can't allow rotate to be spammed
        if (wait_for_rotate) {
            return;
        }
        wait_for_rotate = true;

        // calculate rotation steps, wrapped to 0-3 quarter turns
        Integer rots = (rotations + dir + 4) % 4;

        // apply rotation to the original image
        Matrix rot = new Matrix();
        // Example: rotations 0 with dir -1 gives (0-1+4)%4 = 3, a 270 degree turn; rotations 3
        // with dir 1 gives 0, the unrotated original.
        rot.postRotate(rots * 90);

        // this is the non-trimmed image - so no x, y offset
        imageBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), rot, false);

        // The crop overlay turns by the single step dir, while the bitmap is rebuilt from
        // originalBitmap with the total angle; rotations only advances when a bitmap was produced.
        if (imageBitmap != null) {
            cropperView.rotateCropOverlay(dir);
            cropperView.replaceBitmap(imageBitmap);
            cropperView.recentreCrop();
            rotations = rots;
        }
        wait_for_rotate = false;
    }

    /**
     * Writes the bitmap into a new temp file under the app name and dir, in options.imageFormat at
     * the given quality. It returns a FileData for the path given back by replaceIfDuplicate, with
     * dimensions taken from the bitmap, or null if any exception occurs while writing.
     */
    private FileData saveFinalImageData(Bitmap file, String dir, int quality) {

        File output = FileOperationsHelper.createTempImageFile(getString(R.string.app_name) + File.separator + dir, options.imageFormat().equals(Bitmap.CompressFormat.PNG));
        // A file already present at the temp path is deleted before writing.
        if (output.exists()) {
            output.delete();
        }

        try {

            FileOutputStream out = new FileOutputStream(output);
            file.compress(options.imageFormat(), quality, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        FileData newData = new FileData(FileOperationsHelper.replaceIfDuplicate(this, output.getPath(), this.getTargetFolder()));
        newData.setDimensionsFromBitmap(file);

        // Registers the written file with the media scanner so it becomes visible to other apps.
        MediaScannerConnection.scanFile(this, new String[]{output.getPath()}, null, null);
        return newData;
    }
}
