/*
 * Shows the current customer's profile details and a circular avatar picture, and lets the user
 * replace or remove that picture. Customer data comes from mFragmentActivityListener: onCreate
 * takes the current customer, onStart asks for a refresh, and OnCustomerLoad swaps in the loaded
 * customer and redraws the text fields. The avatar path lives in a SecureData object loaded from
 * shared preferences in onCreate. buildAvatarImage reads that path, and setProfileImage and the
 * menu's remove action write and save it. New pictures arrive through PhotoTaken or
 * ChosenAssetFromGallery, are sent to the host's cropper by runCropper, and come back through
 * ImageCropped.
 */
package com.garnelin.kwikpay.fragments.subviews;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.cropper.core.CropShape;
import com.garnelin.kwikpay.fragments.BaseFragment;
import com.garnelin.kwikpay.helpers.ImageHelper;
import com.garnelin.kwikpay.interfaces.API;
import com.garnelin.kwikpay.interfaces.OnCroppedListener;
import com.garnelin.kwikpay.interfaces.OnGalleryCodeListener;
import com.garnelin.kwikpay.interfaces.OnPhotoTakenListener;
import com.garnelin.kwikpay.models.CropperOptions;
import com.garnelin.kwikpay.models.FileData;
import com.garnelin.kwikpay.models.Person;
import com.garnelin.kwikpay.models.SecureData;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class UserProfileFragment extends BaseFragment implements
        View.OnClickListener,
        API.OnCustomerLoadListener,
        OnPhotoTakenListener,
        OnGalleryCodeListener,
        OnCroppedListener,
        PopupMenu.OnMenuItemClickListener {

    public static final String TAG = "UserProfileFragment";

    /**
     * Request code passed to every requestPermissions call here and matched in
     * onRequestPermissionsResult; results with any other code are ignored.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1276;

    private SwipeRefreshLayout mSwipeRefresh;
    private ImageView userProfileImg;
    private TextView customerRef;
    private TextView customerName;
    private TextView customerOrg;

    private TextView customerEmail;
    private TextView customerJob;

    private TextView customerDOB;
    private TextView customerGender;
    private TextView customerMobile;

    /**
     * Customer rendered by displayUserInfo, which reads its fields with no null check, so it must
     * be set before onResume runs.
     */
    private Person me;
    /**
     * Stored avatar image path; it must be loaded before any hasImagePathSet call, which onCreate
     * does.
     */
    private SecureData secureData;
    /**
     * Parent container passed to onCreateView, not the inflated view; every Snackbar in this class
     * is anchored to it.
     */
    private ViewGroup mainLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before the view exists so the first onResume can fill the fields before any
        // network refresh returns.
        me = mFragmentActivityListener.getCurrentCustomer();
        secureData = new SecureData(AppManager.getSharedPreferences());
        secureData.load();
    }

    /**
     * Cancelling the gallery, crop or camera leaves the stored avatar path and the shown picture
     * unchanged.
     */
    @Override
    public void CancelAssetFromGallery () {}
    @Override
    public void CancelCrop () {}
    @Override
    public void CancelPhoto () {}

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.sub_user_profile, container, false);
        mainLayout = container;

        Button btnBack = v.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        ImageButton btnMenu = v.findViewById(R.id.btn_menu);
        btnMenu.setImageResource(R.drawable.ic_action_name);
        btnMenu.setOnClickListener(this);

        mSwipeRefresh = v.findViewById(R.id.swipe_refresh);
        // A pull gesture forces a reload, while onStart asks for a non-forced one; both answers
        // arrive in OnCustomerLoad.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
            }
        });

        userProfileImg = v.findViewById(R.id.user_profile);
        customerRef = v.findViewById(R.id.customer_ref);
        customerName = v.findViewById(R.id.customer_name);
        customerOrg = v.findViewById(R.id.customer_org);
        customerEmail = v.findViewById(R.id.customer_email);
        customerJob = v.findViewById(R.id.customer_job_title);
        customerDOB = v.findViewById(R.id.customer_dob);
        customerGender = v.findViewById(R.id.customer_gender);
        customerMobile = v.findViewById(R.id.customer_mobile);

        return v;
    }

    @Override
    public void onClick (View v) {
        // The avatar only reaches this method once buildAvatarImage has found a stored path and
        // attached the listener. A tap on it sends the stored file back through the cropper. Any
        // other view, such as the back button, is handed to the host by its id.
        if (v.getId() == R.id.btn_menu) {
            showPopup(v);
        }
        else if (v.getId() == R.id.user_profile) {
            if (secureData.hasImagePathSet()) {
                runCropper(new FileData(new File(secureData.getImagePath())));
            }
        }
        else {
            mFragmentActivityListener.onButton(v.getId());
        }
    }

    @Override
    public void onStart () {
        super.onStart();

        refresh(false);
    }

    @Override
    public void onResume () {
        super.onResume();

        displayUserInfo();

        // Storage read access is checked on every resume. Without it the avatar is not drawn here,
        // and buildAvatarImage waits for a granted result in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            buildAvatarImage();
        }
        else {
            requestReadPermissions();
        }
    }

    @Override
    public boolean onMenuItemClick (MenuItem item) {
        int itemId = item.getItemId();
        // Remove is acted on only when a path is stored: it clears and saves the path, then
        // redraws the placeholder. Taking or picking a photo is left to the host, and the new file
        // returns through PhotoTaken or ChosenAssetFromGallery.
        if (itemId == R.id.btn_remove_picture) {
            if (secureData.hasImagePathSet()) {
                secureData.resetImagePath();
                secureData.save();
                buildAvatarImage();
                return false;
            }
        }
        else if (itemId == R.id.btn_take_photo || itemId == R.id.btn_pick_picture) {
            mFragmentActivityListener.onButton(item.getItemId());
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // Exactly one permission is requested, so one result is expected. An empty array,
                // as from a cancelled request, counts as denied.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Snackbar.make(mainLayout, getString(R.string.permissions_write_external_granted), Snackbar.LENGTH_SHORT).show();
                    buildAvatarImage();
                }
                else {
                    Snackbar.make(mainLayout, getString(R.string.permissions_write_external_denied), Snackbar.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }



    //+ implements API.OnCustomerLoadListener
    //+ ////////////////////////////////////////////////
    @Override
    public void OnCustomerLoad (Person thisCustomer) {
        // The load may finish after the fragment has started leaving. Returning early skips the
        // view updates, and the refresh spinner is left as it is.
        if (isRemoving() || isDetached() || mFragmentActivityListener == null) return;
        me = thisCustomer;
        displayUserInfo();
        mSwipeRefresh.setRefreshing(false);
    }
    //- ////////////////////////////////////////////////


    //+ implements OnPhotoTakenListener / OnGalleryCodeListener / OnCroppedListener
    //+ ////////////////////////////////////////////////
    @Override
    public void PhotoTaken (FileData fileData) {
        // Only files that pass isLegitimateFile(true, context) reach the cropper; any other file
        // is dropped without feedback.
        if (fileData.isLegitimateFile(true, getContext())) {
            runCropper(fileData);
        }
    }

    @Override
    public void ChosenAssetFromGallery (FileData fileData) {
        if (fileData.isLegitimateFile(true, getContext())) {
            runCropper(fileData);
        }

    }

    @Override
    public void ImageCropped (FileData fileData) {
        // The cropped output's path becomes the new stored avatar path.
        setProfileImage(fileData.getFilePath());
    }
    //- ////////////////////////////////////////////////


    //+ Internal helpers
    //+ ////////////////////////////////////////////////
    private void setProfileImage (final String profileImagePath) {

        try {
            // The path is saved only when setImagePath returns true. Any exception from either
            // call is printed and swallowed, so a failed save never propagates out of the crop
            // callback.
            if (secureData.setImagePath(profileImagePath)) {
                secureData.save();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPopup (View v) {

        PopupMenu popup = new PopupMenu(mContext, v);
        MenuInflater inflater = popup.getMenuInflater();

        popup.setOnMenuItemClickListener(this);
        Menu menu = popup.getMenu();
        inflater.inflate(R.menu.user_dropdown_menu, menu);

        // The remove item is both visible and enabled only while a path is stored, so it is never
        // offered with nothing to remove.
        if (!secureData.hasImagePathSet()) {
            menu.findItem(R.id.btn_remove_picture).setVisible(false);
            menu.findItem(R.id.btn_remove_picture).setEnabled(false);
        }
        else {
            menu.findItem(R.id.btn_remove_picture).setVisible(true);
            menu.findItem(R.id.btn_remove_picture).setEnabled(true);
        }

        // Shown through MenuPopupHelper so the item icons are displayed
        MenuPopupHelper menuHelper = new MenuPopupHelper(mContext, (MenuBuilder) popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.setGravity(Gravity.END);
        menuHelper.show();
    }

    /**
     * The answer comes back asynchronously through OnCustomerLoad, not as a return value.
     */
    private void refresh (boolean forceLoad) {
        mFragmentActivityListener.RefreshCustomer(forceLoad);
    }

    private void buildAvatarImage () {
        if (secureData.hasImagePathSet()) {
            // The bitmap is decoded from the stored path, and the picture is made tappable so
            // onClick can reopen it in the cropper.
            userProfileImg.setImageBitmap(ImageHelper.bitmapRotate(secureData.getImagePath(), 1d));
            userProfileImg.setClickable(true);
            userProfileImg.setOnClickListener(this);
        }
        else {
            // With no stored path, the placeholder is shown and clicks are removed, so onClick
            // never sees the avatar id without a path.
            userProfileImg.setImageResource(R.drawable.ic_profile_back);
            userProfileImg.setClickable(false);
            userProfileImg.setOnClickListener(null);
        }
    }

    private void displayUserInfo () {

        customerRef.setText(me.UniqueReference);
        customerName.setText(me.GetFullName());
        customerOrg.setText(me.Organisation);
        customerEmail.setText(me.EmailAddress);
        customerJob.setText(me.JobTitle);

        // The pattern renders, for example, 5 March 1990 as 05-03-1990, in the device's default
        // locale.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

        customerDOB.setText(me.GetDateOfBirth(sdf));
        // GenderIso is joined with an empty string to form the lookup key, which the host resolves
        // in its Gender translations.
        customerGender.setText(mFragmentActivityListener.getTranslation("Gender", me.GenderIso + ""));
        customerMobile.setText(getString(R.string.output_phone_number, me.PrimaryMobile));
    }

    /**
     * If the system says a rationale is due, an indefinite Snackbar explains why and requests
     * access only when OK is tapped. Otherwise a short notice is shown and the request is made at
     * once. Either way the answer arrives in onRequestPermissionsResult.
     */
    private void requestReadPermissions () {
        // Permission has not been granted and must be requested.
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            Snackbar.make(mainLayout, getString(R.string.permissions_write_external_avatar),
                    Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.btn_ok), new View.OnClickListener() {
                @Override
                public void onClick (View view) {
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
            }).show();

        }
        else {
            // Request the permission. The result will be received in onRequestPermissionResult().
            Snackbar.make(mainLayout, R.string.permissions_write_external_not_avail, Snackbar.LENGTH_SHORT).show();

            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * The avatar crop is a fixed circle, at most 800 in dimension, saved as JPEG at quality 95 in
     * the Avatar folder. The file-size limit 2621440 is 2.5 × 1024 × 1024. The result returns
     * through ImageCropped or CancelCrop.
     */
    private void runCropper (FileData fileData) {
        CropperOptions cropperOptions = new CropperOptions();
        cropperOptions.setShape(CropShape.Circle);
        cropperOptions.setEditable(false);
        cropperOptions.setMaxDimension(800);
        cropperOptions.setQuality(95);
        cropperOptions.setMaxFileSize(2621440L);
        cropperOptions.setImageFormat(Bitmap.CompressFormat.JPEG);
        cropperOptions.enableGridlines(true);
        cropperOptions.setStorageFolder("Avatar");
        cropperOptions.setPadding(false);
        mFragmentActivityListener.TriggerCropper(cropperOptions, fileData);
    }
    //- ////////////////////////////////////////////////
}
