/*
 * Handles sign-in with a unique ID, password and PIN. attemptLogin hides the keyboard and checks
 * the network and then the three fields. It then detaches the login button's listener and sends
 * loginRequest through an APIManager, whose answers arrive in apiListener. On authorization the
 * customer ID goes to AppManager and MainActivity starts with it; on either failure callback the
 * button listener is reattached and a message box is shown. With remember-me checked, credentials
 * are placed in SecureData before the request but saved only after a successful login.
 */
package com.garnelin.kwikpay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnelin.kwikpay.api.APIManager;
import com.garnelin.kwikpay.api.models.APICallback;
import com.garnelin.kwikpay.api.models.RequestType;
import com.garnelin.kwikpay.api.models.ResponseError;
import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.helpers.Utils;
import com.garnelin.kwikpay.models.SecureData;
import com.garnelin.kwikpay.validators.GeneralValidator;

import java.net.HttpURLConnection;

/**
 * A login screen that offers login via uniqueid/password/PIN.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    // UI references.
    private ProgressDialog dialog;
    private EditText mUniqueID;
    private EditText mPassword;
    private EditText mPinView;
    private CheckBox RememberMeCB;
    private Button LoginButton;
    /**
     * Loaded from the app's shared preferences in onCreate; holds the remembered login data.
     */
    private SecureData secureData;
    private APIManager apiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Set up the login form.
        mUniqueID = findViewById(R.id.unique_id);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // An optional uid_id extra fills in the unique ID field; null or empty values leave it
            // blank.
            String uid_str = bundle.getString("uid_id");
            Log.d("LOGIN", "UID ID:" + uid_str);
            if (uid_str != null && uid_str.length() > 0) {
                mUniqueID.setText(uid_str);
            }
        }

        mPassword = findViewById(R.id.txt_password);
        mPinView = findViewById(R.id.txtPin);

        RememberMeCB = findViewById(R.id.btn_remember_me);

        TextView mVersionText = findViewById(R.id.txt_version);
        mVersionText.setText(getString(R.string.app_version, AppManager.getInfo().versionName));

        LoginButton = findViewById(R.id.btn_login);
        LoginButton.setOnClickListener(this);

        ImageButton helpbtn = findViewById(R.id.btn_profile_help);
        helpbtn.setOnClickListener(this);

        TextView activate = findViewById(R.id.btn_activate);
        activate.setOnClickListener(this);

        // One non-cancelable spinner dialog is reused for every attempt; showProgress only changes
        // its message and visibility.
        dialog = new ProgressDialog(this);

        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);

        apiManager = new APIManager(this);
        apiManager.setListener(apiListener);

        secureData = new SecureData(AppManager.getSharedPreferences());
        secureData.load();
    }

    private void attemptLogin() {

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow((getCurrentFocus() == null) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if (!Utils.isNetworkOnline(getApplicationContext())) {
            Toast.makeText(this, R.string.problem_internet_offline, Toast.LENGTH_LONG).show();
            return;
        }

        // Store values at the time of the login attempt.
        String uniqueID = mUniqueID.getText().toString().toUpperCase();
        String password = mPassword.getText().toString();
        String pinNo = mPinView.getText().toString();

        // Fields are checked in the order ID, password, PIN; the first one that fails gets focus
        // and nothing is sent.
        if (TextUtils.isEmpty(uniqueID)) {
            Toast.makeText(this, R.string.error_required_field, Toast.LENGTH_LONG).show();
            mUniqueID.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.error_required_field, Toast.LENGTH_LONG).show();
            mPassword.requestFocus();
            return;
        }

        // The PIN is required and must be valid.
        if (TextUtils.isEmpty(pinNo) || !GeneralValidator.isPasswordValid(pinNo)) {
            Toast.makeText(this, R.string.error_auth_pin_failure, Toast.LENGTH_LONG).show();
            mPinView.requestFocus();
            return;
        }

        showProgress(true);

        // Remembered data is only set here; it is written out by secureData.save in
        // onUserAuthorized, so a failed login doesn't store it.
        if (RememberMeCB.isChecked()) {
            secureData.setUserLoginData(uniqueID, password, pinNo);
        }

        // With the listener removed, further taps do nothing until a failure callback restores it;
        // on success the activity finishes instead.
        LoginButton.setOnClickListener(null);
        apiManager.loginRequest(uniqueID, password, pinNo);
    }

    /**
     * Shows or dismisses the login progress dialog.
     */
    private void showProgress(final boolean show) {

        if (show) {
            dialog.setMessage(getResources().getString(R.string.progress_login_attempt));
            dialog.show();
        } else {
            dialog.dismiss();
        }
    }

    private final APICallback apiListener = new APICallback(this) {

        @Override
        public void onUserAuthorized(long custID) {

            dialog.setMessage(getResources().getString(R.string.progress_login_success));
            showProgress(false);
            // The customer ID is kept on the shared AppManager instance and also passed to
            // MainActivity as the customer_id extra.
            AppManager.getInstance().CustomerID = custID;

            if (RememberMeCB.isChecked()) {
                secureData.save();
            }

            Bundle extras = new Bundle();
            extras.putLong("customer_id", custID);
            Intent i = new Intent(LoginActivity.this, MainActivity.class);
            i.putExtras(extras);
            startActivity(i);
            finish();
        }

        @Override
        public void onRequestFailed(RequestType type, int statusCode, String responseBody, Throwable error) {

            // ErrorMsg and ctx are fields of APICallback; the base call runs first, and whatever
            // ErrorMsg then holds is logged and shown unless the status is 401.
            super.onRequestFailed(type, statusCode, responseBody, error);

            Log.e("Response Data", ErrorMsg);
            LoginButton.setOnClickListener(LoginActivity.this);

            // HTTP 401 clears the PIN field and replaces the message with the login-failure text.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                mPinView.setText("");
                ErrorMsg = getString(R.string.error_auth_login_failure);
            }
            Utils.showMessageBox(ctx, ErrorMsg);
            showProgress(false);
        }

        @Override
        public void onErrorResponseReturned(RequestType type, ResponseError info) {

            // A structured server error shows its ErrorMessage, and the login button becomes
            // active again.
            LoginButton.setOnClickListener(LoginActivity.this);
            Utils.showMessageBox(ctx, info.ErrorMessage);
            showProgress(false);
        }
    };


    @Override
    public void onClick(View v) {

        int vid = v.getId();

        if (vid == R.id.btn_login) {
            attemptLogin();
            return;
        }

        if (vid == R.id.btn_activate) {
            startActivity(new Intent(LoginActivity.this, ActivationActivity.class));
            return;
        }

        if (vid == R.id.btn_profile_help) {

            // The help dialog can't be closed by back or outside taps, only by its OK button; its
            // body string is rendered as HTML.
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            AlertDialog alert = builder.create();
            alert.setCancelable(false);
            alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setTitle(getString(R.string.help_profile_title));
            alert.setMessage(Html.fromHtml(getString(R.string.help_profile_body)));
            alert.show();
            return;
        }
    }

}
