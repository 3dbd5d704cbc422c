/*
 * Hosts the signed-in screen: a bottom bar of four tabs whose root fragments come from
 * getRootFragment and whose per-tab stacks FragNavController keeps, while FragmentHistory records
 * the order of tab picks for the back button. Fragments call back into it to read the customer's
 * rows from local database helpers, or to ask for a refresh. A refresh either answers at once from
 * the local tables or sends a request through apiManager. Replies reach apiListener, which writes
 * them into the tables and then calls the fragment held in mCurrent when it implements the
 * matching listener interface. Scanner, contact, gallery, camera and crop activities are started
 * here too, and onActivityResult hands their results to that same fragment.
 */
package com.garnelin.kwikpay;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.kwikpay.api.models.APICallback;
import com.garnelin.kwikpay.api.models.RequestType;
import com.garnelin.kwikpay.api.models.ResponseError;
import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.classes.FragNavController;
import com.garnelin.kwikpay.classes.FragmentHistory;
import com.garnelin.kwikpay.core.BaseActivity;
import com.garnelin.kwikpay.data.customer.AccountsDB;
import com.garnelin.kwikpay.data.customer.CustomerInfoDB;
import com.garnelin.kwikpay.data.customer.SavedInfoDB;
import com.garnelin.kwikpay.data.customer.TransactionsDB;
import com.garnelin.kwikpay.data.customer.VouchersDB;
import com.garnelin.kwikpay.fragments.BaseTransactionalFragment;
import com.garnelin.kwikpay.fragments.main.HomeFragment;
import com.garnelin.kwikpay.fragments.main.MapFragment;
import com.garnelin.kwikpay.fragments.main.MessagesFragment;
import com.garnelin.kwikpay.fragments.main.SettingsFragment;
import com.garnelin.kwikpay.helpers.FileOperationsHelper;
import com.garnelin.kwikpay.helpers.Utils;
import com.garnelin.kwikpay.interfaces.API.OnAccountLoadListener;
import com.garnelin.kwikpay.interfaces.API.OnCustomerLoadListener;
import com.garnelin.kwikpay.interfaces.API.OnKYCLoadListener;
import com.garnelin.kwikpay.interfaces.API.OnMapPointsLoadListener;
import com.garnelin.kwikpay.interfaces.API.OnProductInputLoadListener;
import com.garnelin.kwikpay.interfaces.API.OnProductLoadListener;
import com.garnelin.kwikpay.interfaces.API.OnRequestFailedListener;
import com.garnelin.kwikpay.interfaces.API.OnRunTransactionListener;
import com.garnelin.kwikpay.interfaces.API.OnSettingsLoadListener;
import com.garnelin.kwikpay.interfaces.API.OnTransactionsLoadListener;
import com.garnelin.kwikpay.interfaces.API.OnTranslationsLoadListener;
import com.garnelin.kwikpay.interfaces.API.OnVouchersLoadListener;
import com.garnelin.kwikpay.interfaces.OnContactListener;
import com.garnelin.kwikpay.interfaces.OnCroppedListener;
import com.garnelin.kwikpay.interfaces.OnFragmentToActivity;
import com.garnelin.kwikpay.interfaces.OnGalleryCodeListener;
import com.garnelin.kwikpay.interfaces.OnPhotoTakenListener;
import com.garnelin.kwikpay.interfaces.OnPushReceivedListener;
import com.garnelin.kwikpay.interfaces.OnQRCodeListener;
import com.garnelin.kwikpay.models.Account;
import com.garnelin.kwikpay.models.Contact;
import com.garnelin.kwikpay.models.CoreTransaction;
import com.garnelin.kwikpay.models.CropperOptions;
import com.garnelin.kwikpay.models.ExternalVoucher;
import com.garnelin.kwikpay.models.FileData;
import com.garnelin.kwikpay.models.FileUpload;
import com.garnelin.kwikpay.models.MapCounts;
import com.garnelin.kwikpay.models.Message;
import com.garnelin.kwikpay.models.Person;
import com.garnelin.kwikpay.models.SecureData;
import com.garnelin.kwikpay.models.TransactionHistory;
import com.garnelin.kwikpay.models.TxComplete;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
        implements FragNavController.TransactionListener, FragNavController.RootFragmentListener, OnFragmentToActivity {
    private static final String TAG = "MainActivity";
    /**
     * Request codes for startActivityForResult and for the camera permission request.
     * onActivityResult and onRequestPermissionsResult tell results apart only by these values, so
     * they must stay distinct from one another.
     */
    private static final int SCANNER_REQUEST_CODE = 0;
    private static final int CONTACTS_REQUEST_CODE = 10;
    private static final int STATIC_GALLERY_REQ = 490;
    private static final int STATIC_CAMERA_REQ = 1337;
    private static final int CROP_IMAGE_REQ = 590;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1300;

    private TabLayout bottomTabLayout;
    private FragNavController mNavController;
    /**
     * Stack of tab positions, pushed each time the user selects a tab and read by onBackPressed to
     * walk back through earlier tabs.
     */
    private FragmentHistory fragmentHistory;
    /**
     * Built and loaded at the end of onCreate; the forget button deletes it before logging out.
     */
    private SecureData secureData;
    private ViewGroup mainLayout;

    /**
     * Per-customer local tables; most queries below pass CustomerID so only the signed-in
     * customer's rows are returned.
     */
    protected CustomerInfoDB _CustomerDB;
    protected AccountsDB _AccountsDB;
    protected TransactionsDB _TransactionsDB;
    protected VouchersDB _VouchersDB;
    protected SavedInfoDB _SavedInfoDB;

    private BroadcastReceiver mMyBroadcastReceiver;

    /**
     * Comes from the "customer_id" intent extra and stays 0 without it. A value below 1 makes
     * onCreate log out, and RefreshAllData then skips the customer and account refreshes.
     */
    private long CustomerID;

    /**
     * Entry i is the icon for tab i, whose root fragment getRootFragment(i) builds, so it needs at
     * least TabCount entries for getTabView not to index past its end.
     */
    private final int[] mTabIcons = {
            R.drawable.menu_home,
            R.drawable.menu_msgs,
            R.drawable.menu_map,
            R.drawable.menu_settings
    };
    /**
     * Set only by setAccount with a non-null value, and passed to the scanner and contact
     * activities when present. getCurrentAccount reads its AccountID, so setAccount must have run
     * before that call.
     */
    private Account currentAccount;
    /**
     * Number of tabs: initTab creates this many, updateTabSelection loops over them, and the
     * navigation controller is told to expect this many roots.
     */
    private final int TabCount = 4;

    /**
     * In-flight flags: index 0 is the accounts request, index 1 the customer info request. Each is
     * set when its request is sent and cleared on its reply or in onRequestFailed, so refreshes
     * that arrive meanwhile are dropped.
     */
    private final boolean[] loading = new boolean[]{false, false};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Made before super.onCreate, which brings back saved fragments that read them.
        _AccountsDB = new AccountsDB(this, null);
        _CustomerDB = new CustomerInfoDB(this, null);
        _TransactionsDB = new TransactionsDB(this, null);
        _VouchersDB = new VouchersDB(this, null);
        _SavedInfoDB = new SavedInfoDB(this, null);

        // Read before super.onCreate so CustomerID is already set when restored fragments come
        // back; a missing bundle or key leaves it 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("customer_id"))
                CustomerID = bundle.getLong("customer_id");
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainLayout = findViewById(R.id.main_layout);

        // Routes every API reply to apiListener; onActivityResult sets it again after another
        // activity has been on top.
        apiManager.setListener(apiListener);

        // logOut starts the matching login activity and finishes this one.
        if (CustomerID < 1) {
            logOut();
        }

        // Runs on each creation and again before the forced refresh of the resync button.
        _AccountsDB.FlushAccounts(CustomerID);

        bottomTabLayout = findViewById(R.id.bottom_tab_layout);
        // Needs bottomTabLayout assigned first; tabs are added before the selection listener
        // below, so adding them pushes nothing into fragmentHistory.
        initTab();

        fragmentHistory = new FragmentHistory();
        // Gets savedInstanceState together with the state written by onSaveInstanceState, and
        // builds each tab's root through getRootFragment for indexes 0 to TabCount - 1.
        mNavController = FragNavController.newBuilder(savedInstanceState,
                getSupportFragmentManager(),
                R.id.content_frame)
                .transactionListener(this)
                .rootFragmentListener(this, TabCount)
                .build();
        // Opens on tab 0. The listener is attached after this call, so this first switch is not
        // recorded in fragmentHistory.
        switchTab(0);

        bottomTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Pushing before switching lets onBackPressed later return through tab picks in
                // reverse order.
                fragmentHistory.push(tab.getPosition());

                switchTab(tab.getPosition());

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the tab already shown clears the navigation stack, then shows that tab
                // again.
                mNavController.clearStack();
                switchTab(tab.getPosition());
            }
        });

        // Loaded after logOut may already have run above, which is why logOut builds its own
        // SecureData rather than using this field.
        secureData = new SecureData(AppManager.getSharedPreferences());
        secureData.load();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the navigation stacks in the bundle so the builder in onCreate can pick them up
        // on recreation.
        if (mNavController != null) {
            mNavController.onSaveInstanceState(outState);
        }
    }

    /**
     * Adds TabCount tabs and gives each a custom view; getTabAt(i) right after addTab reads the
     * tab just added.
     */
    private void initTab() {
        if (bottomTabLayout != null) {
            for (int i = 0; i < TabCount; i++) {
                bottomTabLayout.addTab(bottomTabLayout.newTab());
                TabLayout.Tab tab = bottomTabLayout.getTabAt(i);
                if (tab != null)
                    tab.setCustomView(getTabView(i));
            }
        }
    }

    private void switchTab(int position) {
        mNavController.switchTab(position);
    }

    /**
     * switchTab only changes the fragment shown, not the TabLayout selection. When onBackPressed
     * moves between tabs, this marks the custom view of currentTab as selected and all others as
     * not selected, so the bar matches the content.
     */
    private void updateTabSelection(int currentTab) {
        for (int i = 0; i < TabCount; i++) {
            TabLayout.Tab selectedTab = bottomTabLayout.getTabAt(i);
            if (selectedTab != null && selectedTab.getCustomView() != null)
                selectedTab.getCustomView().setSelected(currentTab == i);
        }
    }

    /**
     * Only tab 1 has a message_count view, because getTabView inflates the messages layout only
     * for position 1. A count of 3 shows the badge text formatted by output_msg_counts; a count of
     * 0 or less hides the badge.
     */
    private void refreshTabs(long count) {
        TabLayout.Tab tab = bottomTabLayout.getTabAt(1);
        if (tab != null && tab.getCustomView() != null) {
            TextView txtCounter = tab.getCustomView().findViewById(R.id.message_count);
            if (txtCounter != null) {
                if (count > 0) {
                    txtCounter.setText(getString(R.string.output_msg_counts, count));
                    txtCounter.setVisibility(View.VISIBLE);
                } else
                    txtCounter.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a tab's custom view: a layout chosen by position, with an icon from mTabIcons wrapped
     * by Utils.setDrawableSelector so the icon can change with the view's selected state.
     */
    private View getTabView(int position) {

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(position == 1 ? R.layout.tab_item_messages : R.layout.tab_item_bottom, null);
        ImageView icon = view.findViewById(R.id.tab_icon);
        icon.setImageDrawable(Utils.setDrawableSelector(this, mTabIcons[position]));
        return view;
    }

    /**
     * Called when a tab switch shows a fragment. A null fragment leaves mCurrent unchanged, so the
     * callbacks keep addressing the last fragment shown.
     */
    @Override
    public void onTabTransaction(Fragment fragment, int index) {
        if (fragment != null) {
            mCurrent = fragment;
        }
    }

    /**
     * Reads the unread count for this customer and redraws the messages badge; called on resume,
     * on push and after each read or delete change.
     */
    private void updateMessageBadge() {
        long unread = _msgDB.getUnreadCount(CustomerID);
        refreshTabs(unread);
    }


    /**
     * Order on resume: register the FCM token, refresh all data without force, register the push
     * receiver, then redraw the badge. The receiver is registered here and unregistered in
     * onPause, so push broadcasts reach this activity only while it is in the foreground; a new
     * receiver object is created on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerDeviceFCM();
        RefreshAllData(false);
        registerBroadCastReceiver();
        updateMessageBadge();
    }

    /**
     * Unregisters the receiver made in the last onResume, which keeps registrations paired one for
     * one.
     */
    @Override
    public void onPause() {
        super.onPause();
        apiManager.checkTokensAreStillValid();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMyBroadcastReceiver);
    }

    /**
     * A tab with pushed fragments pops one first. At a tab's root, fragmentHistory decides what
     * comes next. For example, after the user picks tab 2 only, history holds one entry, so back
     * shows tab 0 and empties the history; the next back at tab 0's root finds it empty and leaves
     * through the default handling.
     */
    @Override
    public void onBackPressed() {
        if (!mNavController.isRootFragment()) {
            mNavController.popFragment();
        } else {
            if (fragmentHistory.isEmpty()) {
                super.onBackPressed();
            } else {

                // With two or more entries, popPrevious returns an earlier position to show;
                // updateTabSelection only changes view state, so no tab listener fires and nothing
                // new is pushed.
                if (fragmentHistory.getStackSize() > 1) {

                    int position = fragmentHistory.popPrevious();

                    switchTab(position);
                    updateTabSelection(position);

                } else {

                    // The last entry sends the user to tab 0 and clears history, so the next back
                    // at a root exits.
                    switchTab(0);
                    updateTabSelection(0);

                    fragmentHistory.emptyStack();
                }
            }
        }
    }

    /**
     * Sends a logout request for the current customer and zeroes the app-wide CustomerID. It then
     * opens LoginActivity when the stored secure data is not valid, or ShortLoginActivity when it
     * is, and finishes this activity.
     */
    public void logOut() {

        apiManager.logoutRequest(CustomerID);

        AppManager.getInstance().CustomerID = 0L;
        // A fresh instance read from shared preferences at call time; the field cannot be used
        // because logOut can run from onCreate before that field is assigned.
        SecureData sd = new SecureData(AppManager.getSharedPreferences());
        sd.load();

        Intent intent;
        if (!sd.isValid())
            intent = new Intent(this, LoginActivity.class);
        else
            intent = new Intent(this, ShortLoginActivity.class);

        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

    /**
     * Central click handler for buttons inside fragments, dispatched by view id; ids that are not
     * listed do nothing.
     */
    @Override
    public void onButton(int id) {
        if (id == R.id.btn_back) {
            onBackPressed();
        } else if (id == R.id.btn_logout) {
            logOut();
        } else if (id == R.id.btn_resync) {
            // Resync flushes the local accounts, then forces every refresh; with the network up,
            // customer and accounts go to the server unless one of their requests is already in
            // flight.
            _AccountsDB.FlushAccounts(CustomerID);
            RefreshAllData(true);
        } else if (id == R.id.btn_forget) {
            // Forget de-registers the saved FCM token on the server when one exists. It then
            // deletes the secure data, the stored phone number and the verified flag, and this
            // customer's message, transaction, customer and account rows, before logging out.
            String fcmKeySaved = AppManager.LoadPreference("FBM_token", "");
            if (!fcmKeySaved.isEmpty()) {
                Log.i(TAG, "De-register for FCM");
                apiManager.storeFCMOnServer(CustomerID, fcmKeySaved, false);
            }
            secureData.delete();
            AppManager.removePhoneNumber();
            AppManager.removeVerified();
            _msgDB.deleteFromCustomerID(CustomerID);
            _TransactionsDB.deleteFromCustomerID(CustomerID);
            _CustomerDB.deleteFromCustomerID(CustomerID);
            _AccountsDB.deleteFromCustomerID(CustomerID);
            logOut();
        } else if (id == R.id.tx_next) {
            // Forwards "next" only to a visible current fragment that is a
            // BaseTransactionalFragment, passing false to ProcessConfirmation.
            if (mCurrent != null)
                if (mCurrent.isVisible())
                    if (mCurrent instanceof BaseTransactionalFragment)
                        ((BaseTransactionalFragment) mCurrent).ProcessConfirmation(false);
        } else if (id == R.id.btn_back_main) {
            // Clears the navigation stack and shows tab 0 without touching fragmentHistory or the
            // tab bar's selected views.
            mNavController.clearStack();
            mNavController.switchTab(0);
        } else if (id == R.id.btn_repeat_tx) {
            // Repeat pops one fragment from the current tab's stack, and retry pops two, returning
            // to different earlier screens of the transaction flow.
            mNavController.popFragments(1);
        } else if (id == R.id.btn_retry_tx) {
            mNavController.popFragments(2);
        } else if (id == R.id.btn_qr_code) {
            // The scanner gets the current account when one is set; its result comes back under
            // SCANNER_REQUEST_CODE.
            Intent qr_intent = new Intent(this, ScannerActivity.class);

            if (currentAccount != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("account_result", currentAccount);
                qr_intent.putExtras(bundle);
            }

            startActivityForResult(qr_intent, SCANNER_REQUEST_CODE);
        } else if (id == R.id.btn_contact_list) {
            // Both contact buttons start ContactsActivity with the same request code and differ
            // only in the boolean bundle_key_contact, true here and false for the international
            // variant, so their results are handled identically.
            Intent contact_intent = new Intent(this, ContactsActivity.class);
            Bundle bundle = new Bundle();
            if (currentAccount != null)
                bundle.putParcelable("account_result", currentAccount);
            bundle.putBoolean("bundle_key_contact", true);

            contact_intent.putExtras(bundle);
            startActivityForResult(contact_intent, CONTACTS_REQUEST_CODE);
        } else if (id == R.id.btn_contact_list_intl) {
            Intent contact_intent = new Intent(this, ContactsActivity.class);
            Bundle bundle = new Bundle();
            if (currentAccount != null)
                bundle.putParcelable("account_result", currentAccount);
            bundle.putBoolean("bundle_key_contact", false);
            contact_intent.putExtras(bundle);
            startActivityForResult(contact_intent, CONTACTS_REQUEST_CODE);
        } else if (id == R.id.btn_take_photo) {
            // check if we have camera permissions to continue
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                doCameraPopup();
            } else {
                requestCameraPermissions();
            }
        } else if (id == R.id.btn_pick_picture) {
            // The image picker asks for local images only, and adds a "PATH" extra when the app's
            // storage directory can be resolved.
            Intent contentPickerIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            contentPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

            contentPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            File kwikPayDir = FileOperationsHelper.getStorageDirectory(getString(R.string.app_name));
            if (kwikPayDir != null)
                contentPickerIntent.putExtra("PATH", kwikPayDir.getPath());
            startActivityForResult(contentPickerIntent, STATIC_GALLERY_REQ);
        } else if (id == R.id.btn_pick_file) {
            Intent contentPickerIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            contentPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*");

            contentPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            File kwikPayDir = FileOperationsHelper.getStorageDirectory(getString(R.string.app_name));
            if (kwikPayDir != null)
                contentPickerIntent.putExtra("PATH", kwikPayDir.getPath());
            startActivityForResult(contentPickerIntent, STATIC_GALLERY_REQ);
        }
    }

    /**
     * Acts only on a touch down while an EditText has focus and the touch falls outside that
     * field's visible rectangle. A touch inside the field keeps the keyboard, and the event is
     * passed on to super in every case.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //We hide the keyboard from anywhere on the whole activity if touch and keyboard is visible
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        IBinder binder = v.getWindowToken();
                        if (binder != null) {
                            inputManager.hideSoftInputFromWindow(binder, 0);
                        }
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Fetches the FCM token asynchronously on each resume. A failed task is only logged.
     */
    protected void registerDeviceFCM() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.e(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        if (task.getResult() != null) {
                            String token = task.getResult().getToken();

                            String fcmKeySaved = AppManager.LoadPreference("FBM_token", "");

                            // The token is saved and sent to the server when it differs from the
                            // saved "FBM_token", or when the app is not marked registered;
                            // onFCMRequest then stores the server's answer as the registered flag,
                            // so a failed registration is tried again on the next resume.
                            if (!fcmKeySaved.contentEquals(token) || !AppManager.isRegistered()) {
                                AppManager.SaveToPreferences("FBM_token", token);
                                apiManager.storeFCMOnServer(CustomerID, token, true);
                            }
                        }
                    }
                });
    }

    /**
     * Listens for the local broadcast "FBMS_push_happened": it redraws the badge and tells the
     * navigation controller's current fragment, if visible and an OnPushReceivedListener, that a
     * push arrived.
     */
    private void registerBroadCastReceiver() {

        mMyBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                updateMessageBadge();

                Fragment currentFrag = mNavController.getCurrentFrag();

                if (currentFrag != null)
                    if (currentFrag.isVisible())
                        if (currentFrag instanceof OnPushReceivedListener) {
                            ((OnPushReceivedListener) currentFrag).PushMessageReceived();
                        }
            }
        };

        // Registration failures are caught and printed, leaving the activity without push updates
        // until the next resume.
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(mMyBroadcastReceiver,
                    new IntentFilter("FBMS_push_happened"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index 0 is home, 1 messages, 2 map and 3 settings, matching the icon order. Any other index
     * throws, so these cases must cover 0 to TabCount - 1.
     */
    @Override
    public Fragment getRootFragment(int index) {
        switch (index) {
            case 0:
                return new HomeFragment();
            case 1:
                return new MessagesFragment();
            case 2:
                return new MapFragment();
            case 3:
                return new SettingsFragment();
        }
        throw new IllegalStateException("Need to send an index that we know");
    }

    /**
     * Pushes onto the current tab's stack; onFragmentTransaction then makes the pushed fragment
     * mCurrent. Calls before the controller exists are ignored.
     */
    @Override
    public void pushFragment(Fragment fragment) {
        if (mNavController != null) {
            mNavController.pushFragment(fragment);
        }
    }

    /**
     * withForce is passed through unchanged to every refresh. Customer and account data are
     * requested only for a positive CustomerID; the other refreshes take no customer argument.
     */
    @Override
    public void RefreshAllData(boolean withForce) {
        RefreshSettings(withForce);
        RefreshTranslationsList(withForce);
        RefreshProductList(withForce);
        RefreshKYCList(withForce);
        RefreshProductInputDefinitionsList(withForce);
        RefreshTxTypesList(withForce);
        if (CustomerID > 0) {
            RefreshCustomer(withForce);
            RefreshAccounts(withForce);
        }
    }

    /**
     * Served from the local message table only; no server call is made.
     */
    @Override
    public ArrayList<Message> getMessageList(long accountID) {
        return _msgDB.getMessageList(CustomerID, accountID);
    }

    /**
     * The badge is redrawn after the change so the unread counter matches the table.
     */
    @Override
    public void setMessageRead(long messageID, boolean mRead) {
        _msgDB.markRead(messageID, mRead);
        updateMessageBadge();
    }

    /**
     * Same as marking read: the badge is redrawn after the row is deleted.
     */
    @Override
    public void deleteMessage(long messageID) {
        _msgDB.deleteMessage(messageID);
        updateMessageBadge();
    }

    /**
     * The local account list for the customer, excluding nothing; getAccountListExcluding leaves
     * out one account ID.
     */
    @Override
    public ArrayList<Account> getAccountList() {
        return _AccountsDB.getAllForMobileApp(CustomerID);
    }

    @Override
    public ArrayList<Account> getAccountListExcluding(long excludedAcID) {
        return _AccountsDB.getAccountListExceptFor(CustomerID, excludedAcID);
    }

    @Override
    public ArrayList<TransactionHistory> getTransactions(long accountID, int dayCount) {
        return _TransactionsDB.getTransactionsListByAccount(CustomerID, accountID, dayCount);
    }

    @Override
    public ArrayList<TransactionHistory> searchTransactions(long accountID, String partialTxNumber) {
        return _TransactionsDB.searchTransactionsListByAccount(CustomerID, accountID, partialTxNumber);
    }

    @Override
    public ArrayList<ExternalVoucher> getVoucherList() {
        return _VouchersDB.getVoucherList(CustomerID);
    }

    @Override
    public ArrayList<ExternalVoucher> searchVoucher(String partialVoucherNo) {
        return _VouchersDB.searchVoucherList(CustomerID, partialVoucherNo);
    }

    @Override
    public Person getCurrentCustomer() {
        return _CustomerDB.getCustomerInfo(CustomerID);
    }

    /**
     * Reads the account again from the table by the stored ID, so it returns the latest stored row
     * rather than the object passed to setAccount.
     */
    @Override
    public Account getCurrentAccount() {
        return _AccountsDB.getAccount(CustomerID, currentAccount.AccountID);
    }

    @Override
    public Account getAccountByID(long AccountID) {
        return _AccountsDB.getAccount(CustomerID, AccountID);
    }

    /**
     * True when the customer has a stored account with this reference.
     */
    @Override
    public boolean existsAccountByReference(String AccountReference) {
        return _AccountsDB.findAccountByReference(CustomerID, AccountReference);
    }

    /**
     * A null argument is ignored, keeping the previously chosen account.
     */
    @Override
    public void setAccount(Account trxAccount) {
        if (trxAccount != null)
            currentAccount = trxAccount;
    }

    /**
     * Looks up the transaction by txID alone, without CustomerID.
     */
    @Override
    public TransactionHistory getTransaction(long txID) {
        return _TransactionsDB.getTransaction(txID);
    }

    @Override
    public void RefreshAccounts(boolean withForce) {
        // While an accounts request is in flight, this returns without calling the fragment back;
        // the data arrives through CUSTOMER_ACCOUNTS instead. When offline, or when no resync is
        // due and withForce is false, the local table is served. Otherwise the server is asked, so
        // withForce true forces a server fetch whenever the network is up.
        if (!loading[0])
            if (!Utils.isNetworkOnline(this) || (!_AccountsDB.NeedsResync(CustomerID) && !withForce)) {
                if (mCurrent != null)
                    if (mCurrent instanceof OnAccountLoadListener)
                        ((OnAccountLoadListener) mCurrent).OnAccountsLoad(_AccountsDB.getRowCount(CustomerID), _AccountsDB.getAll(CustomerID));
            } else {
                // Set before the request; cleared when CUSTOMER_ACCOUNTS arrives in onResponseList
                // or when the request fails.
                loading[0] = true;
                apiManager.getCustomerAccounts(CustomerID);
            }
    }

    /*
    * Check if internet is available
    * check if resync is needed
    * if network available then pull data from server
    * if network not available go to local db to fill
    * */
    @Override
    public void RefreshCustomer(boolean withForce) {
        // Guarded by loading[1]. Example: two quick calls online with withForce true; the first
        // sends getCustomerInfo and sets the flag, the second does nothing; when CUSTOMER_INFO
        // arrives, the flag clears and the fragment receives OnCustomerLoad.
        if (!loading[1])
            if (!Utils.isNetworkOnline(this) || (!_CustomerDB.NeedsResync(CustomerID) && !withForce)) {
                if (mCurrent != null)
                    if (mCurrent instanceof OnCustomerLoadListener)
                        ((OnCustomerLoadListener) mCurrent).OnCustomerLoad(_CustomerDB.getCustomerInfo(CustomerID));
            } else {
                loading[1] = true;
                apiManager.getCustomerInfo(CustomerID);
            }
    }

    /*
     * Check if internet is available
     * check if resync is needed
     * if network available then pull data from server
     * if network not available go to local db to fill
     * */
    @Override
    public void RefreshTransactionsList(boolean withForce, long accountID, int dayCount) {
        // Unlike accounts and customer, there is no in-flight guard, so every call that reaches
        // the server branch sends another request. The local path returns all of the customer's
        // transactions, whatever accountID and dayCount are.
        if (!Utils.isNetworkOnline(this) || (!_TransactionsDB.NeedsResync(CustomerID, accountID) && !withForce)) {
            if (mCurrent != null)
                if (mCurrent instanceof OnTransactionsLoadListener)
                    ((OnTransactionsLoadListener) mCurrent).OnTransactionsLoad(_TransactionsDB.getRowCount(CustomerID), _TransactionsDB.getTransactionsList(CustomerID));
        } else
            apiManager.getTransactionInfo(CustomerID, accountID, dayCount);
    }

    /*
     * Check if internet is available
     * check if resync is needed
     * if network available then pull data from server
     * if network not available go to local db to fill
     * */
    @Override
    public void RefreshVoucherList(boolean withForce) {
        // Same pattern without an in-flight guard: each online call that needs a resync, or has
        // withForce true, sends a request.
        if (!Utils.isNetworkOnline(this) || (!_VouchersDB.NeedsResync(CustomerID) && !withForce)) {
            if (mCurrent != null)
                if (mCurrent instanceof OnVouchersLoadListener)
                    ((OnVouchersLoadListener) mCurrent).OnVoucherLoad(_VouchersDB.getRowCount(CustomerID), _VouchersDB.getVoucherList(CustomerID));
        } else
            apiManager.getVoucherInfo(CustomerID);
    }

    /**
     * Validation runs first, so an invalid transaction throws before the network check. Offline
     * calls throw "No Internet". The outcome arrives later as TX_SUCCESS or TX_FAILURE in
     * onResponseItem.
     */
    @Override
    public void RunTransaction(CoreTransaction coreTransaction) throws Exception {
        coreTransaction.Validate();

        if (!Utils.isNetworkOnline(this))
            throw new Exception("No Internet");

        apiManager.runFinancialTransaction(coreTransaction);
    }

    /**
     * Throws "No Internet" when offline; a finished upload is reported through onUploadSuccess.
     */
    @Override
    public void UploadDataToServer(FileUpload fileUpload) throws Exception {
        if (!Utils.isNetworkOnline(this))
            throw new Exception("No Internet");

        apiManager.uploadDocument(CustomerID, fileUpload);
    }

    /**
     * Called when a fragment is pushed or popped. Together with onTabTransaction, this keeps
     * mCurrent the fragment shown, which all callbacks in this class address.
     */
    @Override
    public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType transactionType) {
        if (fragment != null) {
            mCurrent = fragment;
        }
    }


    /**
     * The cropper gets the file and options as extras; its result comes back under CROP_IMAGE_REQ
     * to OnCroppedListener.
     */
    @Override
    public void TriggerCropper(CropperOptions cropperOptions, FileData fileData) {
        Intent croppingIntent = new Intent(this, ImageCropActivity.class);
        croppingIntent.putExtra("bundle_key_crop", fileData);
        croppingIntent.putExtra("options_key_crop", cropperOptions);
        startActivityForResult(croppingIntent, CROP_IMAGE_REQ);
    }

    /**
     * Opens the camera, which writes to a new temporary file through EXTRA_OUTPUT; the flags grant
     * read and write access to that URI.
     */
    private void doCameraPopup() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file object is not kept here; onActivityResult finds the picture through
        // FileOperationsHelper.getLastStoredFile.
        File pictureFile = FileOperationsHelper.createTempImageFile(getString(R.string.app_name), false);
        Uri photoURI = FileOperationsHelper.getUriFromFile(this, pictureFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(cameraIntent, STATIC_CAMERA_REQ);
    }

    /**
     * When the system says a rationale should be shown, the request waits for the user to press OK
     * on an indefinite snackbar; otherwise a short notice is shown and the request is made at
     * once.
     */
    private void requestCameraPermissions() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {

            Snackbar.make(mainLayout, R.string.permissions_camera_prompt,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.btn_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request the permission
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    MY_PERMISSIONS_REQUEST_CAMERA);
                        }
                    })
                    .show();
        } else {
            Snackbar.make(mainLayout, R.string.permissions_camera_not_avail, Snackbar.LENGTH_SHORT).show();
            // Request the permission. The result will be received in onRequestPermissionResult().
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    /**
     * Only a single granted result counts as success, and it opens the camera straight away; any
     * other outcome shows the denied message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Snackbar.make(mainLayout, R.string.permissions_camera_granted,
                        Snackbar.LENGTH_SHORT)
                        .show();

                // We now have camera permissions so continue
                doCameraPopup();
            } else {
                Snackbar.make(mainLayout, R.string.permissions_camera_denied,
                        Snackbar.LENGTH_SHORT)
                        .show();
            }

        }
    }

    /**
     * Routes each result by request code to the current fragment, only when that fragment is
     * visible and implements the matching listener. Result codes other than OK and canceled are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // re-inject the listener after returning from another activity
        apiManager.setListener(apiListener);

        if (resultCode == RESULT_OK) {
            if (requestCode == SCANNER_REQUEST_CODE) {
                // An empty scanned string is dropped without telling the fragment.
                String qrString = data.getStringExtra("result_qr_scan");

                if (!qrString.isEmpty()) {
                    if (mCurrent != null)
                        if (mCurrent.isVisible())
                            if (mCurrent instanceof OnQRCodeListener)
                                ((OnQRCodeListener) mCurrent).ReceiveQRData(qrString);
                }
            } else if (requestCode == CONTACTS_REQUEST_CODE) {
                Bundle extras = data.getExtras();

                if (extras != null) {
                    // The contact is passed as found under "result_contact", even when that key is
                    // missing from the extras.
                    Contact pickedContact = extras.getParcelable("result_contact");

                    if (mCurrent != null)
                        if (mCurrent.isVisible())
                            if (mCurrent instanceof OnContactListener)
                                ((OnContactListener) mCurrent).ReceiveContactData(pickedContact);
                }
            } else if (requestCode == STATIC_GALLERY_REQ) {
                // A result with no data URI is dropped without telling the fragment.
                if (data.getData() != null) {
                    FileData fileData = new FileData(this, data.getData());

                    if (mCurrent != null)
                        if (mCurrent.isVisible())
                            if (mCurrent instanceof OnGalleryCodeListener)
                                ((OnGalleryCodeListener) mCurrent).ChosenAssetFromGallery(fileData);
                }
            } else if (requestCode == CROP_IMAGE_REQ) {
                Bundle extras = data.getExtras();

                if (extras != null) {
                    FileData fileData = extras.getParcelable("result_crop");

                    if (mCurrent != null)
                        if (mCurrent.isVisible())
                            if (mCurrent instanceof OnCroppedListener)
                                ((OnCroppedListener) mCurrent).ImageCropped(fileData);
                }
            } else if (requestCode == STATIC_CAMERA_REQ) {
                // The picture is located through the helper rather than through the returned
                // intent. A missing file is only logged, and the fragment then gets neither
                // PhotoTaken nor CancelPhoto.
                File lastSavedFile = FileOperationsHelper.getLastStoredFile();
                if (lastSavedFile != null && lastSavedFile.exists()) {
                    // The media scan lets other apps see the new picture.
                    MediaScannerConnection.scanFile(this, new String[]{lastSavedFile.toString()}, null, null);
                    FileData fileData = new FileData(lastSavedFile);
                    if (mCurrent != null)
                        if (mCurrent.isVisible())
                            if (mCurrent instanceof OnPhotoTakenListener)
                                ((OnPhotoTakenListener) mCurrent).PhotoTaken(fileData);
                } else {
                    Log.e(TAG, "lastSavedFile is empty!");
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // Each request type has its own cancel callback, sent under the same visibility and
            // interface checks as its result.
            if (requestCode == SCANNER_REQUEST_CODE) {
                if (mCurrent != null)
                    if (mCurrent.isVisible())
                        if (mCurrent instanceof OnQRCodeListener)
                            ((OnQRCodeListener) mCurrent).CancelQRData();
            } else if (requestCode == CONTACTS_REQUEST_CODE) {
                if (mCurrent != null)
                    if (mCurrent.isVisible())
                        if (mCurrent instanceof OnContactListener)
                            ((OnContactListener) mCurrent).CancelContactData();
            } else if (requestCode == STATIC_GALLERY_REQ) {
                if (mCurrent != null)
                    if (mCurrent.isVisible())
                        if (mCurrent instanceof OnGalleryCodeListener)
                            ((OnGalleryCodeListener) mCurrent).CancelAssetFromGallery();
            } else if (requestCode == CROP_IMAGE_REQ) {
                if (mCurrent != null)
                    if (mCurrent.isVisible())
                        if (mCurrent instanceof OnCroppedListener)
                            ((OnCroppedListener) mCurrent).CancelCrop();
            } else if (requestCode == STATIC_CAMERA_REQ) {
                if (mCurrent != null)
                    if (mCurrent.isVisible())
                        if (mCurrent instanceof OnPhotoTakenListener)
                            ((OnPhotoTakenListener) mCurrent).CancelPhoto();
            }
        }
    }

    /**
     * The one callback object for all API replies; APICallback gets this activity as its context.
     */
    private final APICallback apiListener = new APICallback(this) {

        // Handles replies that are single JSON objects. A JSONException stops the current case and
        // is only printed, so listeners are then not called.
        @Override
        public void onResponseItem(RequestType requestType, JSONObject responseObj) {
            // A new result object per reply; fields absent from the JSON keep whatever TxComplete
            // sets by default.
            TxComplete txComplete = new TxComplete();
            try {
                switch (requestType) {
                    //Services
                    case TX_FAILURE:
                    // TX_FAILURE falls through here, so both outcomes parse the same fields. Every
                    // field is optional and is skipped when absent or null.
                    case TX_SUCCESS:
                        if (responseObj.has("GUID"))
                            if (!responseObj.isNull("GUID"))
                                txComplete.GUID = responseObj.getString("GUID");
                        if (responseObj.has("QueueID"))
                            if (!responseObj.isNull("QueueID"))
                                txComplete.QueueID = responseObj.getLong("QueueID");
                        if (responseObj.has("InitialTransactionID"))
                            if (!responseObj.isNull("InitialTransactionID"))
                                txComplete.TransactionReference = responseObj.getString("InitialTransactionID");
                        if (responseObj.has("HeaderStatus"))
                            if (!responseObj.isNull("HeaderStatus"))
                                txComplete.HeaderStatus = responseObj.getString("HeaderStatus");
                        if (responseObj.has("Status"))
                            if (!responseObj.isNull("Status"))
                                txComplete.Status = responseObj.getString("Status");
                        if (responseObj.has("TransactionTime"))
                            if (!responseObj.isNull("TransactionTime"))
                                txComplete.SetMainTxDate(responseObj.getString("TransactionTime"));
                        if (responseObj.has("AccountID"))
                            if (!responseObj.isNull("AccountID"))
                                txComplete.AccountID = responseObj.getLong("AccountID");
                        if (responseObj.has("AccountModifiedID"))
                            if (!responseObj.isNull("AccountModifiedID"))
                                txComplete.AccountModifiedID = responseObj.getLong("AccountModifiedID");
                        if (responseObj.has("CustomerModifiedID"))
                            if (!responseObj.isNull("CustomerModifiedID"))
                                txComplete.CustomerModifiedID = responseObj.getLong("CustomerModifiedID");
                        if (responseObj.has("MessagesCount"))
                            if (!responseObj.isNull("MessagesCount"))
                                txComplete.MessagesCount = responseObj.getInt("MessagesCount");
                        JSONArray txMessages = responseObj.optJSONArray("Messages");
                        // Only the first message is read. A missing or empty array leaves Content,
                        // the message date and ToNumber unset.
                        if (txMessages != null && txMessages.length() > 0) {
                            txComplete.Content = txMessages.getJSONObject(0).getString("Text");
                            if (txMessages.getJSONObject(0).has("SendDate"))
                                if (!txMessages.getJSONObject(0).isNull("SendDate"))
                                    txComplete.SetTxDate(txMessages.getJSONObject(0).getString("SendDate"));
                            if (txMessages.getJSONObject(0).has("To"))
                                if (!txMessages.getJSONObject(0).isNull("To"))
                                    txComplete.ToNumber = txMessages.getJSONObject(0).getString("To");
                        }

                        // A success reloads accounts from the server while online, since withForce
                        // is true. If an accounts load is already in flight, the loading guard makes
                        // this a no-op.
                        if (requestType == RequestType.TX_SUCCESS)
                            RefreshAccounts(true);

                        //And we also need to fire out to anyone listening.
                        if (mCurrent != null)
                            if (mCurrent instanceof OnRunTransactionListener) {
                                // The same parsed TxComplete goes to OnTransactionSuccess or
                                // OnTransactionFailure, depending on the request type.
                                if (requestType == RequestType.TX_SUCCESS)
                                    ((OnRunTransactionListener) mCurrent).OnTransactionSuccess(txComplete);
                                else
                                    ((OnRunTransactionListener) mCurrent).OnTransactionFailure(txComplete);
                            }

                        break;
                    //Config
                    case SYSTEM_CONFIG:
                        // Syncs the settings and seven lookup tables from sections of one object.
                        // A missing section makes getJSONArray or getJSONObject throw, so tables
                        // synced before it are updated, those after it are not, and the fragment
                        // is not notified.
                        _SettingsDB.SyncFromJSON(responseObj);
                        _CurrenciesDB.SyncFromJSON(responseObj.getJSONArray("CurrencyInfo"));
                        _LangDB.SyncFromJSON(responseObj.getJSONArray("Languages"));
                        _GenderDB.SyncFromJSON(responseObj.getJSONArray("GenderISO"));
                        _AddressTypesDB.SyncFromJSON(responseObj.getJSONArray("AddressTypes"));
                        _VNS_DB.SyncFromJSON(responseObj.getJSONObject("ValidNumberSettings"));
                        _KYCDB.SyncFromJSON(responseObj.getJSONArray("KYCInfo"));
                        _ProductInputsDB.SyncFromJSON(responseObj.getJSONArray("ProductInputs"));

                        // Only settings and currency loads are reported; the other tables are
                        // updated silently.
                        if (mCurrent != null)
                            if (mCurrent instanceof OnSettingsLoadListener) {
                                ((OnSettingsLoadListener) mCurrent).OnSettingsLoad(_SettingsDB.getRowCount());
                                ((OnSettingsLoadListener) mCurrent).OnCurrencyLoad(_CurrenciesDB.getRowCount(), _CurrenciesDB.getAll());
                            }
                        break;
                    case CUSTOMER_INFO:
                        // Cleared before parsing, so the in-flight guard is released even if
                        // parsing throws.
                        loading[1] = false;
                        _CustomerDB.BuildFromJSON(responseObj);
                        if (mCurrent != null)
                            if (mCurrent instanceof OnCustomerLoadListener)
                                ((OnCustomerLoadListener) mCurrent).OnCustomerLoad(_CustomerDB.getCustomerInfo(CustomerID));

                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Handles replies that are JSON arrays: each list type is synced into its table, then the
        // current fragment is told if it implements the matching listener. Any exception is caught
        // and printed.
        @Override
        public void onResponseList(RequestType requestType, JSONArray serverResponse) {
            Log.e(TAG, "onResponse List " + requestType.toString());
            try {
                switch (requestType) {
                    case PRODUCT_LIST:
                        _ProductDB.SyncFromJSON(serverResponse);
                        if (mCurrent != null)
                            if (mCurrent instanceof OnProductLoadListener)
                                ((OnProductLoadListener) mCurrent).OnProductListLoad(_ProductDB.getRowCount(), _ProductDB.getAllItems());
                        break;
                    // Triggered by RefreshVoucherList's server branch; the fragment receives the
                    // customer's full voucher list after the rebuild.
                    case VOUCHER_LIST:
                        _VouchersDB.BuildFromJSON(serverResponse);
                        if (mCurrent != null)
                            if (mCurrent instanceof OnVouchersLoadListener)
                                ((OnVouchersLoadListener) mCurrent).OnVoucherLoad(_VouchersDB.getRowCount(CustomerID), _VouchersDB.getVoucherList(CustomerID));
                        break;
                    // Triggered by RefreshTransactionsList's server branch; as in its local
                    // branch, the fragment receives all of the customer's transactions, not just
                    // one account's.
                    case TX_LIST:
                        _TransactionsDB.BuildFromJSON(serverResponse);

                        if (mCurrent != null)
                            if (mCurrent instanceof OnTransactionsLoadListener)
                                ((OnTransactionsLoadListener) mCurrent).OnTransactionsLoad(_TransactionsDB.getRowCount(CustomerID), _TransactionsDB.getTransactionsList(CustomerID));
                        break;
                    case CUSTOMER_ACCOUNTS:
                        // Cleared first, as for customer info, so a parse failure cannot leave
                        // RefreshAccounts blocked.
                        loading[0] = false;
                        _AccountsDB.BuildFromJSON(serverResponse);
                        if (mCurrent != null)
                            if (mCurrent instanceof OnAccountLoadListener)
                                ((OnAccountLoadListener) mCurrent).OnAccountsLoad(_AccountsDB.getRowCount(CustomerID), _AccountsDB.getAll(CustomerID));
                        break;
                    // Reports every stored point; onMapPointsBounded is the variant that filters
                    // to a region.
                    case MAP_POINTS:
                        _MapDB.SyncFromJSON(serverResponse);
                        if (mCurrent != null)
                            if (mCurrent instanceof OnMapPointsLoadListener)
                                ((OnMapPointsLoadListener) mCurrent).OnMapPointsLoad(_MapDB.getRowCount(), _MapDB.getAllItems());
                        break;
                    case KYC_LIST:
                        _KYCDB.SyncFromJSON(serverResponse);
                        if (mCurrent != null)
                            if (mCurrent instanceof OnKYCLoadListener)
                                ((OnKYCLoadListener) mCurrent).OnKYCListLoad(_KYCDB.getRowCount(), _KYCDB.getAllItems());
                        break;
                    case PRODUCT_INPUT_LIST:
                        _ProductInputsDB.SyncFromJSON(serverResponse);
                        if (mCurrent != null)
                            if (mCurrent instanceof OnProductInputLoadListener)
                                ((OnProductInputLoadListener) mCurrent).OnProductInputListLoad(_ProductInputsDB.getRowCount(), _ProductInputsDB.getAllItems());
                        break;
                    case LANGUAGE_LIST:
                        _TranslationsDB.SyncFromJSON(serverResponse);
                        if (mCurrent != null)
                            if (mCurrent instanceof OnTranslationsLoadListener)
                                ((OnTranslationsLoadListener) mCurrent).OnTranslationsLoad(_TranslationsDB.getRowCount());
                        break;
                    // Transaction types are stored with no listener called.
                    case TX_TYPE_LIST:
                        _TxTypeDB.SyncFromJSON(serverResponse);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Stores the server's answer so the next registerDeviceFCM call knows whether to send the
        // token again.
        @Override
        public void onFCMRequest(boolean isRegistered, String message) {
            AppManager.setRegistered(isRegistered);
        }

        // Logs the file name and URL, and confirms the upload with a snackbar.
        @Override
        public void onUploadSuccess(String filename, String url) {
            Log.w(TAG, "File Uploaded Successfully: " + filename + " [" + url + "]");
            Snackbar.make(mainLayout, R.string.toast_server_upload_successful, Snackbar.LENGTH_SHORT).show();
        }

        // Counts are parsed first, then the points synced. A missing "Counts" or "Points" throws,
        // and the fragment is not notified. The fragment gets the points inside latLngBounds, but
        // the row count of the whole table.
        @Override
        public void onMapPointsBounded(LatLngBounds latLngBounds, JSONObject resultObject) {
            try {
                MapCounts mapCounts = new MapCounts();
                mapCounts.BuildFromJSON(resultObject.getJSONObject("Counts"));

                _MapDB.SyncFromJSON(resultObject.getJSONArray("Points"));
                if (mCurrent != null)
                    if (mCurrent instanceof OnMapPointsLoadListener) {
                        ((OnMapPointsLoadListener) mCurrent).OnMapPointsLoad(_MapDB.getRowCount(), _MapDB.getBoundedItems(latLngBounds));
                        ((OnMapPointsLoadListener) mCurrent).OnMapPointsCount(mapCounts);
                    }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Shows the expired-login message, then logs out to the login screen.
        @Override
        public void onAuthorisationExpired(RequestType refType) {
            // We have expired tokens, so log out
            Utils.showMessageBox(getApplicationContext(), getString(R.string.problem_expired_login));
            MainActivity.this.logOut();
        }

        // The base handler runs first; the ErrorMsg and ctx used below are fields of APICallback.
        @Override
        public void onRequestFailed(RequestType requestType, int httpResponseCode, String errorMessage, Throwable throwable) {
            super.onRequestFailed(requestType, httpResponseCode, errorMessage, throwable);

            // A 401 logs out, yet the rest of the handler still runs: message, flag reset and
            // fragment callback.
            if (httpResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                MainActivity.this.logOut();

            Utils.showMessageBox(ctx, ErrorMsg);

            // Releasing the in-flight flag of the failed request lets the next RefreshCustomer or
            // RefreshAccounts call try the server again.
            switch (requestType) {
                case CUSTOMER_INFO:
                    loading[1] = false;
                    break;
                case CUSTOMER_ACCOUNTS:
                    loading[0] = false;
                    break;
                default:
                    break;
            }

            // The current fragment learns of the failure with the request type and message, so it
            // can stop waiting.
            if (mCurrent != null)
                if (mCurrent instanceof OnRequestFailedListener)
                    ((OnRequestFailedListener) mCurrent).OnRequestFailed(requestType, errorMessage);
        }

        // Logs the response code and message and shows the message; the current fragment is not
        // called.
        @Override
        public void onErrorResponseReturned(RequestType requestType, ResponseError responseError) {
            Log.d(TAG, "ERROR OUT 1" + responseError.ResponseCode);
            Log.d(TAG, "ERROR OUT 2" + responseError.ErrorMessage);
            Utils.showMessageBox(ctx, responseError.ErrorMessage);
        }

        // Nothing happens on this callback; logging out is driven by logOut in the activity.
        @Override
        public void onLogout(long customerID) {

        }
    };

}
