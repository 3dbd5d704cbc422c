/*
 * Scans a QR code with the camera and returns its text to the caller. If the camera permission is
 * already held, onCreate builds the reader straight away; otherwise it asks for the permission and
 * builds the reader once onRequestPermissionsResult reports a grant. The reader view is inflated
 * into mainLayout, and onResume and onPause start and stop its camera only after it exists. The
 * first decoded code draws its points, goes into the result under RESULT with RESULT_OK, and
 * finishes the activity.
 */
package com.garnelin.kwikpay;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.garnelin.kwikpay.inputs.PointsOverlayView;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.android.material.snackbar.Snackbar;

public class ScannerActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, QRCodeReaderView.OnQRCodeReadListener, View.OnClickListener {

    public static final String TAG = "ScannerActivity";
    public static final String RESULT = "result_qr_scan";

    //region qr scanning variables
    // Code to manage Permission request
    private static final int MY_PERMISSION_REQUEST_CAMERA = 0;

    private ViewGroup mainLayout;

    private PointsOverlayView pointsOverlayView;
    /**
     * Stays null until initQRCodeReaderView runs, which is why the lifecycle methods check it
     * first.
     */
    private QRCodeReaderView qrCodeReaderView;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        mainLayout = findViewById(R.id.main_layout);

        Button btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        // Start scanning straight away if the camera permission is already granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initQRCodeReaderView();

        } else {
            requestCameraPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (qrCodeReaderView != null) {
            qrCodeReaderView.setOnQRCodeReadListener(this);
            qrCodeReaderView.setVisibility(View.VISIBLE);
            qrCodeReaderView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (qrCodeReaderView != null) {
            qrCodeReaderView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_PERMISSION_REQUEST_CAMERA) {

            // Only a single granted result counts; a denial just shows a snackbar, leaving the
            // screen with no reader and the back button as the way out.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Snackbar.make(mainLayout, R.string.permissions_camera_granted, Snackbar.LENGTH_SHORT).show();
                initQRCodeReaderView();
            } else {

                Snackbar.make(mainLayout, R.string.permissions_camera_denied, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {

        // Returns the decoded text as a String extra under RESULT and closes right away.
        pointsOverlayView.setPoints(points);
        Log.e("QR", text);
        Intent data = new Intent();
        data.putExtra(RESULT, text);
        setResult(RESULT_OK, data);
        finish();
    }

    private void requestCameraPermission() {

        // When a rationale is due, the request waits until the user taps OK on an indefinite
        // snackbar; otherwise a short notice is shown and the request is sent at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

            Snackbar.make(mainLayout, R.string.permissions_camera_prompt,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.btn_ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(ScannerActivity.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSION_REQUEST_CAMERA);
                }
            }).show();
        } else {
            Snackbar.make(mainLayout, R.string.permissions_camera_not_avail, Snackbar.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSION_REQUEST_CAMERA);
        }
    }

    private void initQRCodeReaderView() {

        // With attachToRoot true, inflate returns mainLayout itself, so the lookups below search
        // the whole layout, including the views just added.
        View qrView = getLayoutInflater().inflate(R.layout.obj_camera_scan_qr, mainLayout, true);

        qrCodeReaderView = qrView.findViewById(R.id.qrdecoderview);
        CheckBox flashlightCheckBox = qrView.findViewById(R.id.flashlight_checkbox);
        CheckBox enableDecodingCheckBox = qrView.findViewById(R.id.enable_decoding_checkbox);
        pointsOverlayView = qrView.findViewById(R.id.points_overlay_view);

        // The interval is in milliseconds, so focus is retried every two seconds.
        qrCodeReaderView.setAutofocusInterval(2000L);
        qrCodeReaderView.setOnQRCodeReadListener(this);
        qrCodeReaderView.setBackCamera();

        // The two checkboxes switch the torch and QR decoding on and off whenever their state
        // changes.
        flashlightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                qrCodeReaderView.setTorchEnabled(isChecked);
            }
        });

        enableDecodingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                qrCodeReaderView.setQRDecodingEnabled(isChecked);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Only finishes, with RESULT_CANCELED, when the activity was started for a result;
        // otherwise back does nothing.
        if (getCallingActivity() != null) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }


    @Override
    public void onClick(View v) {

        // The on-screen back button takes the same path as the system back key.
        if (v.getId() == R.id.btn_back) {
            onBackPressed();
        }
    }
}
