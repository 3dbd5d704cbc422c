/*
 * Unlocks a previously registered account with a PIN and hands off to the main screen, falling
 * back to the full LoginActivity when the stored credentials are missing or invalid. onCreate
 * loads SecureData from shared preferences and wires the PIN field and both buttons to
 * attemptLogin and onClick. attemptLogin checks connectivity, stored data and PIN format, derives
 * a hash locally with SecureData.validatePassword, and only then sends loginRequest through
 * APIManager. The reply comes back through apiListener, which opens MainActivity or reports the
 * error and re-enables the button. onResume loads the avatar, asking for read-storage permission
 * first when it is not yet granted.
 */
package com.garnelin.kwikpay;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.garnelin.kwikpay.api.APIManager;
import com.garnelin.kwikpay.api.models.APICallback;
import com.garnelin.kwikpay.api.models.RequestType;
import com.garnelin.kwikpay.api.models.ResponseError;
import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.constants.Constants;
import com.garnelin.kwikpay.helpers.ImageHelper;
import com.garnelin.kwikpay.helpers.Utils;
import com.garnelin.kwikpay.models.SecureData;
import com.garnelin.kwikpay.validators.GeneralValidator;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * A login screen that offers login via PIN/Password.
 */

public class ShortLoginActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String       TAG                                     = ShortLoginActivity.class.getSimpleName();
    /**
     * Request code sent with the storage permission request; onRequestPermissionsResult ignores
     * results that carry any other code.
     */
    public static final int          MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1276;

    /**
     * Counts calls to attemptLogin for this activity instance, including ones stopped early by no
     * network or a badly formed PIN; it is only compared against Constants.FAIL_ATTEMPTS to pick
     * the failure message, and nothing here resets it.
     */
    private long                     attempts                                = 0;

    // UI references.
    private EditText                 mPinView;
    /**
     * Shows the masked unique ID from SecureData, refreshed on every onResume.
     */
    private TextView                 mUnique;
    private ImageView                userProfileImg;
    private Button                   LoginButton;
    private ViewGroup                mainLayout;

    private APIManager               apiManager;
    private ProgressDialog           dialog;
    /**
     * Stored login details; loaded in onCreate, read by onResume and attemptLogin, and cleared by
     * logOut and the forget button.
     */
    private SecureData               secureData;

    /**
     * Receives the outcome of loginRequest. Every branch hides the progress dialog, and the
     * failure branches also restore the login button's click listener that attemptLogin removed
     * before sending.
     */
    private final APICallback apiListener  = new APICallback(this){

        @Override
        public void onUserAuthorized(long customerID){
            // The success text is set just before the dialog is dismissed on the next line.
            dialog.setMessage(getResources().getString(R.string.progress_login_success));
            showProgress(false);
            // Stores the customer id globally and also passes it as the customer_id extra, then
            // finishes so Back does not return to the PIN screen.
            AppManager.getInstance().CustomerID = customerID;
            Bundle b = new Bundle();
            b.putLong("customer_id", customerID);

            // MainActivity.
            Intent intent = new Intent(ShortLoginActivity.this, MainActivity.class);
            intent.putExtras(b);
            startActivity(intent);
            finish();
        }

        @Override
        public void onRequestFailed(RequestType type, int statusCode, final String apiMessage, Throwable throwable) {
            super.onRequestFailed(type, statusCode, apiMessage, throwable);
            Log.e("Response Data", ErrorMsg);
            // Reattaches the listener so the user can retry, because attemptLogin detached it
            // before the request.
            LoginButton.setOnClickListener          (ShortLoginActivity.this);

            // A 401 means the server rejected the credentials: the PIN is cleared and the
            // inherited ErrorMsg is replaced by the generic login-failure text before it is shown.
            // Other status codes show ErrorMsg unchanged.
            if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                mPinView.setText("");
                ErrorMsg                           = getString(R.string.error_auth_login_failure);
            }
            Utils.showMessageBox(ctx, ErrorMsg);
            showProgress(false);
        }

        @Override
        public void onErrorResponseReturned(RequestType type, ResponseError err) {
            LoginButton.setOnClickListener          (ShortLoginActivity.this);
            // Shows the server's own error text from the ResponseError rather than a local string.
            Utils.showMessageBox(ctx, err.ErrorMessage);
            showProgress(false);
        }
    };

//--------------------------------------------------[ ACTIVITY ]------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_short);

        mainLayout              = findViewById(R.id.main_layout);
        // Set up the login form.
        mPinView                = findViewById(R.id.txtPin);
        mUnique                 = findViewById(R.id.unique_id);
        userProfileImg          = findViewById(R.id.user_profile);

        mPinView.requestFocus();
        mPinView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Enter on a hardware keyboard, or the Send or Done action, submits the PIN the
                // same way as the login button; returning true consumes the event.
                if (id == EditorInfo.IME_ACTION_SEND ||
                    id == EditorInfo.IME_ACTION_DONE ||
                   (keyEvent != null &&
                    keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                    keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        ((TextView) findViewById(R.id.txt_version))  .setText(getString(R.string.app_version, AppManager.getInfo().versionName));

        //  Get handle to the login button.
        LoginButton             = findViewById(R.id.btn_login);
        LoginButton             .setOnClickListener(this);

        // Forget button.
        findViewById(R.id.btn_forget).setOnClickListener(this);

        // Non-cancelable, so Back cannot dismiss it while a login request is pending; only
        // showProgress(false) closes it.
        dialog                  = new ProgressDialog(this);
        dialog                  .setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog                  .setCancelable(false);

        apiManager              = new APIManager(this);
        apiManager              .setListener(apiListener);

        // SecureData is loaded once here; later code only reads it or, through logOut and the
        // forget button, deletes it.
        secureData              = new SecureData(AppManager.getSharedPreferences());
        secureData              .load();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The avatar is loaded only when an image path was saved. Without read permission the
        // permission is requested, and loading resumes in onRequestPermissionsResult once it is
        // granted.
        if(secureData.hasImagePathSet()) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                buildAvatarImage();
            } else {
                // Request permission.
                requestReadPermissions();
            }
        }
        // Invalid stored details send the user to the full login; logOut finishes the activity,
        // but the unique-ID line below still runs in this call.
        if(!secureData.isValid()){
            logOut();
        }
        mUnique.setText(secureData.getSafeUniqueID());
    }

    /**
     * Falls back to the default profile drawable when no path is stored or the file at that path
     * is not an image, so a deleted or replaced file still shows a placeholder.
     */
    protected void buildAvatarImage(){
        if(secureData.hasImagePathSet()){
            if(!ImageHelper.isImage(new File(secureData.getImagePath()))){
                userProfileImg.setImageResource(R.drawable.ic_profile_back);
            }
            else{
                userProfileImg.setImageBitmap(ImageHelper.bitmapRotate(secureData.getImagePath(), 0.7));
            }
        }
        else{
            userProfileImg.setImageResource(R.drawable.ic_profile_back);
        }
    }

    @Override
    public void onClick(final View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_login) {
            attemptLogin();
        } else if (viewId == R.id.btn_forget) {
            // Forget wipes the stored details before leaving; logOut then deletes them again and
            // opens the full login.
            secureData.delete();
            logOut();
        }
    }

    /**
     * Runs local checks in order (network, stored data, PIN format, local hash) and sends the
     * server request only if all pass. Example: when offline, the method shows a toast and returns
     * with no dialog and no request, yet attempts has already grown by one.
     */
    private void attemptLogin(){
        attempts++;
        // Store values at the time of the login attempt.
        String pin                                      = mPinView.getText().toString();
        boolean cancel                                  = false;
        View focusView                                  = null;

        // Hides the soft keyboard first; when no view has focus, a null window token is passed.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // hide the keyboard.
            imm.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // We need to check if we have an internet connection.
        if (!Utils.isNetworkOnline(getApplicationContext())) {
            // Tell the user to retry with a connection.
            Toast.makeText(ShortLoginActivity.this, R.string.problem_internet_offline, Toast.LENGTH_LONG).show();
            return;
        }

        // Checked again here because the stored details may have become invalid since onResume.
        if (!secureData.isValid()){
            logOut();
            return;
        }

        // An empty PIN, or one that fails GeneralValidator.isPasswordValid, is rejected with a
        // toast, and the PIN field regains focus.
        if (TextUtils.isEmpty(pin) || !GeneralValidator.isPasswordValid(pin)) {
            Toast.makeText(ShortLoginActivity.this, R.string.error_auth_pin_failure, Toast.LENGTH_LONG).show();
            focusView       = mPinView;
            cancel          = true;
        }
        if (cancel) {
            // There was an error; don't attempt login and focus the first field of the form.
            focusView                                   .requestFocus();
        }else{
            // Show progress dialog and validate the pin before the login request.
            showProgress(true);
            String validHash;
            try{
                // validatePassword checks the PIN against the stored data locally; an exception
                // here counts as a wrong PIN, and no request is sent.
                validHash = secureData.validatePassword(pin);
            }
            catch (Exception e){
                // Example: if FAIL_ATTEMPTS were 3, the second failed try (attempts 2) shows the
                // normal failure text, while the third and every later one shows the fail-attempts
                // text.
                if(attempts<Constants.FAIL_ATTEMPTS) {
                    Utils.showMessageBox(this, getString(R.string.error_auth_login_failure));
                }
                else{
                    Utils.showMessageBox(this, getString(R.string.error_auth_fail_attempts));
                }
                showProgress(false);
                mPinView.setText("");
                mPinView.requestFocus();
                return;
            }
            // A null or empty hash with no exception is treated as broken stored data: everything
            // is cleared and the full login is shown.
            if(validHash == null || TextUtils.isEmpty(validHash)) {
                // error edge case....force a rebuild of the security...
                logOut();
                return;
            }
            // Removing the click listener stops a second tap from sending a duplicate request; the
            // failure callbacks in apiListener restore it.
            LoginButton.setOnClickListener          (null);
            // Sends the unique ID, the locally derived hash and the raw PIN; the reply arrives in
            // apiListener.
            apiManager                              .loginRequest(secureData.getUniqueID(), validHash, pin);
        }
    }

    /**
     * Showing the dialog always resets its message to the login-attempt text, replacing any
     * earlier message.
     */
    private void showProgress(final boolean show) {
        if(show) {
            dialog.setMessage(getResources().getString(R.string.progress_login_attempt));
            dialog.show();
        }
        else{
            dialog.dismiss();
        }
    }

    /**
     * Launch a LoginActivity.
     */
    private void logOut(){
        // Log them out.
        secureData.delete();
        // Resets the global customer id to 0, so the CustomerID >= 1 test in
        // SplashActivity.ExecuteApplication fails on the next launch.
        AppManager.getInstance().CustomerID       = 0;
        startActivity(new Intent(this, LoginActivity.class));
        // The fade transition is set after startActivity and before finish.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

// ----------------------------------------[ Permissions ]---------------------------------------------

    private void requestReadPermissions() {
        // When the system says a rationale is due, an indefinite snackbar explains the need, and
        // only its OK action requests the permission. Otherwise a short notice shows and the
        // request is made at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Snackbar.make(mainLayout, R.string.permissions_write_external_avatar,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.btn_ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(ShortLoginActivity.this, new String[]
                                    {Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        }
                    }).show();
        } else {
            Snackbar.make(mainLayout, R.string.permissions_write_external_not_avail,
                    Snackbar.LENGTH_SHORT).show();
            // Request permissions.
            ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this activity's request code is handled. Exactly one grant result is expected
        // because only one permission is requested.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(mainLayout, R.string.permissions_write_external_granted,
                        Snackbar.LENGTH_SHORT).show();
                // Build the avatar image.
                buildAvatarImage();
            } else {
                // Any other result, including an empty array from a cancelled request, leaves the
                // avatar as it is and shows the denied notice.
                Snackbar.make(mainLayout, R.string.permissions_write_external_denied,
                        Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
