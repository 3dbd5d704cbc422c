/*
 * Settings screen whose buttons open profile and voucher subviews, call customer service, confirm
 * "forget me", show app info and start a resync. A resync shows a non-cancelable spinner dialog
 * that stays up until one of the API callbacks (settings loaded, currencies loaded or request
 * failed) closes it. Calling needs the CALL_PHONE runtime permission. With it, MakeCall runs at
 * once. Without it, requestCallPermission asks for it, and onRequestPermissionsResult calls
 * MakeCall once it is granted. The logout button and any other unmatched ids go straight to the
 * host activity through onButton.
 */
package com.garnelin.kwikpay.fragments.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.api.models.RequestType;
import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.data.configuration.SettingsDB;
import com.garnelin.kwikpay.fragments.BaseFragment;
import com.garnelin.kwikpay.fragments.subviews.UserProfileFragment;
import com.garnelin.kwikpay.fragments.subviews.VoucherListFragment;
import com.garnelin.kwikpay.interfaces.API;
import com.garnelin.kwikpay.models.Currency;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, API.OnSettingsLoadListener, API.OnRequestFailedListener {

    public static final String TAG = "SettingsFragment";

    /**
     * Holds the parent container, not the inflated view; it is used only as the anchor for
     * Snackbars.
     */
    private ViewGroup mainLayout;
    /**
     * Rebuilt each time the view is created; showProgress reuses it for every resync.
     */
    private ProgressDialog dialog;

    /**
     * Request code that onRequestPermissionsResult matches to know the result is for the call
     * permission.
     */
    private final static int MY_PERMISSION_REQUEST_CALL = 30;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_settings, container, false);

        this.mainLayout = container;
        view.findViewById(R.id.btn_user_profile).setOnClickListener(this);
        view.findViewById(R.id.btn_user_voucher).setOnClickListener(this);
        view.findViewById(R.id.btn_customer_services).setOnClickListener(this);
        view.findViewById(R.id.btn_resync).setOnClickListener(this);
        view.findViewById(R.id.btn_about).setOnClickListener(this);
        view.findViewById(R.id.btn_forget).setOnClickListener(this);
        view.findViewById(R.id.btn_logout).setOnClickListener(this);

        // build progress dialog
        dialog = new ProgressDialog(mContext);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back and outside taps cannot close it, so only showProgress(false) from a callback
        // removes it.
        dialog.setCancelable(false);

        return view;
    }

    private void showProgress(boolean show) {
        if (show) {
            dialog.setMessage(getResources().getString(R.string.progress_sync_attempt));
            dialog.show();
        } else {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_user_profile) {
            UserProfileFragment frag = new UserProfileFragment();
            mFragmentActivityListener.pushFragment(frag);
        } else if (id == R.id.btn_user_voucher) {
            VoucherListFragment frag = new VoucherListFragment();
            mFragmentActivityListener.pushFragment(frag);
        } else if (id == R.id.btn_customer_services) {
            // Checked on every tap because the user can revoke the permission at any time.
            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                MakeCall();
            } else {
                requestCallPermission();
            }
        } else if (id == R.id.btn_forget) {

            // Neither back nor an outside tap closes it: OK passes btn_forget to the activity, and
            // Cancel only dismisses.
            AlertDialog myDialog = new AlertDialog.Builder(mContext).create();
            myDialog.setCancelable(false);
            myDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mFragmentActivityListener.onButton(R.id.btn_forget);
                }
            });

            myDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            myDialog.setTitle(getString(R.string.dialog_forget_me_title));
            myDialog.setMessage(getString(R.string.dialog_forget_me_prompt));
            myDialog.show();
        } else if (id == R.id.btn_about) {

            AlertDialog myDialog = new AlertDialog.Builder(mContext).create();
            myDialog.setCancelable(false);
            myDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            String appVersion = AppManager.getInfo().versionName;
            myDialog.setTitle(getString(R.string.app_version, appVersion));
            // The current year is filled into the about text together with the app name.
            int year = Calendar.getInstance().get(Calendar.YEAR);

            // Html.FROM_HTML_MODE_LEGACY exists from API 24 (N); older devices use the
            // single-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                myDialog.setMessage(Html.fromHtml(getString(R.string.app_main_info, getString(R.string.app_name), "" + year), Html.FROM_HTML_MODE_LEGACY));
            } else {
                myDialog.setMessage(Html.fromHtml(getString(R.string.app_main_info, getString(R.string.app_name), "" + year)));
            }
            myDialog.show();
        } else if (id == R.id.btn_resync) {
            // The dialog goes up before the request is forwarded, so it is visible before any
            // callback can dismiss it.
            showProgress(true);
            mFragmentActivityListener.onButton(R.id.btn_resync);
        } else
            mFragmentActivityListener.onButton(v.getId());
    }

    private void MakeCall() {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            String defaultCS = getString(R.string.app_customer_service);
            // The configured number wins unless it is null or at most one character; for example
            // "" or "0" falls back to the bundled default.
            String acs = mFragmentActivityListener.getSystemSetting(SettingsDB.SettingName.CustomerServiceNumber.toString());
            callIntent.setData(Uri.parse("tel:" + ((acs == null || acs.length() <= 1) ? defaultCS : acs)));
            // ACTION_CALL dials without asking the user, which is why the CALL_PHONE permission is
            // required; a device with no dialer only gets a log entry.
            startActivity(callIntent);

        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Requests the {@link android.Manifest.permission#CALL_PHONE} permissions.
     * If an additional rationale should be displayed, the user has to launch the request from
     * a SnackBar that includes additional information.
     */
    private void requestCallPermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                android.Manifest.permission.CALL_PHONE)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example if the user has previously denied the permission.
            Snackbar.make(mainLayout, R.string.permissions_call_prompt,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.btn_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // With a rationale shown, the system request is only made after the
                            // user taps OK on the indefinite Snackbar.
                            requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE},
                                    MY_PERMISSION_REQUEST_CALL);
                        }
                    }).show();
        } else {
            // Without a rationale, a short notice is shown and the request goes out at once.
            Snackbar.make(mainLayout, R.string.permissions_call_not_avail, Snackbar.LENGTH_SHORT).show();
            // Request the permission. The result will be received in onRequestPermissionsResult().
            requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, MY_PERMISSION_REQUEST_CALL);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSION_REQUEST_CALL) {

            // Received permission result for call permission.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Call permission has been granted
                Snackbar.make(mainLayout, R.string.permissions_call_granted,
                        Snackbar.LENGTH_SHORT).show();
                MakeCall();
            } else {
                // Call permission was NOT granted.
                Snackbar.make(mainLayout, R.string.permissions_call_denied, Snackbar.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public void OnSettingsLoad(long rowCount) {
        // Ends the resync progress once settings have loaded.
        showProgress(false);
    }

    @Override
    public void OnCurrencyLoad(long rowCount, ArrayList<Currency> mCurrencies) {
        // A currency load also closes the same progress dialog.
        showProgress(false);
    }

    @Override
    public void OnRequestFailed(RequestType mRequestType, String error) {
        // Failure closes the dialog as well, so a failed resync does not leave the non-cancelable
        // spinner on screen.
        showProgress(false);
    }
}
