/*
 * Serves as the launch screen: on the app's first start it refreshes any out-of-date cached
 * reference data, then routes the user to the main, PIN or full login screen. onCreate may store
 * an incoming push message. It then either routes at once when AppManager reports the app already
 * running, or marks the app running and shows a SplashFragment. onStart queues a LoadType for each
 * cache whose NeedsResync is true, and ProcessStack sends one refresh request per call. Replies
 * arrive in apiListener, which syncs the matching cache and notifies the current fragment through
 * whichever API listener interfaces it implements. When the queue is empty, the fragment's
 * countdown starts, and ExecuteChangeCallBack performs the routing.
 */
package com.garnelin.kwikpay;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garnelin.kwikpay.api.models.APICallback;
import com.garnelin.kwikpay.api.models.RequestType;
import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.core.BaseActivity;
import com.garnelin.kwikpay.fragments.subviews.SplashFragment;
import com.garnelin.kwikpay.helpers.Utils;
import com.garnelin.kwikpay.interfaces.API;
import com.garnelin.kwikpay.models.Message;
import com.garnelin.kwikpay.models.SecureData;

import java.net.HttpURLConnection;
import java.util.ArrayDeque;
import java.util.Deque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity                             extends          BaseActivity {

        public static final String  TAG                 = SplashActivity.class.getSimpleName();

        /**
         * One entry per cached data set that can be queued for refresh; ProcessStack maps each to
         * its loading message and Refresh call.
         */
        public enum LoadType                            {SETTINGS,
                                                         KYC,
                                                         INPUTS,
                                                         PRODUCT,
                                                         LANG,
                                                         TX_TYPES};

        // Track the loading sequence as we work through sync.
        private final Deque<LoadType>                   stack       = new ArrayDeque<>();

        /**
         * Handles replies to the refresh requests issued from ProcessStack, and failures of any
         * request made through apiManager.
         */
        private final APICallback apiListener  = new APICallback(this){

            @Override
            public void onResponseItem(RequestType type, JSONObject response){
                try {
                    // A SYSTEM_CONFIG reply fills several caches at once: settings from the whole
                    // object, and currencies, languages, genders, address types, valid-number
                    // settings, KYC and product inputs from its named members.
                    if (type == RequestType.SYSTEM_CONFIG) {
                            _SettingsDB.SyncFromJSON            (response);
                            // getJSONArray throws JSONException when a key is absent or not an
                            // array; the catch below then skips every later sync in this block,
                            // and the fragment is not notified.
                            _CurrenciesDB.SyncFromJSON          (response.getJSONArray("CurrencyInfo"));
                            _LangDB.SyncFromJSON                (response.getJSONArray("Languages"));
                            _GenderDB.SyncFromJSON              (response.getJSONArray("GenderISO"));
                            _AddressTypesDB.SyncFromJSON        (response.getJSONArray("AddressTypes"));
                            _VNS_DB.SyncFromJSON                (response.getJSONObject("ValidNumberSettings"));
                            _KYCDB.SyncFromJSON                 (response.getJSONArray("KYCInfo"));
                            _ProductInputsDB.SyncFromJSON       (response.getJSONArray("ProductInputs"));
                            // Only a fragment that implements OnSettingsLoadListener is told; it
                            // receives the settings row count and then the currency count and
                            // rows.
                            if(mCurrent != null &&
                                mCurrent instanceof API.OnSettingsLoadListener){

                                ((API.OnSettingsLoadListener)mCurrent)      .OnSettingsLoad(_SettingsDB.getRowCount());
                                ((API.OnSettingsLoadListener)mCurrent)      .OnCurrencyLoad(_CurrenciesDB.getRowCount(), _CurrenciesDB.getAll());
                            }
                    }

                } catch (JSONException err) {
                    err.printStackTrace();
                }
            }

            @Override
            public void onResponseList(RequestType type, JSONArray response){
                try {
                    // Each list type replaces one cache and notifies the current fragment only if
                    // it implements the matching listener; request types not listed here are
                    // ignored.
                    switch (type) {
                        case PRODUCT_LIST:{
                            _ProductDB.SyncFromJSON(response);
                            if(mCurrent != null &&
                               mCurrent instanceof API.OnProductLoadListener){
                                ((API.OnProductLoadListener)mCurrent).OnProductListLoad(_ProductDB.getRowCount(),
                                                                                        _ProductDB.getAllItems());
                            }
                            break;
                        }
                        case PRODUCT_INPUT_LIST:{
                            _ProductInputsDB.SyncFromJSON(response);
                            if(mCurrent != null &&
                               mCurrent instanceof API.OnProductInputLoadListener){
                                ((API.OnProductInputLoadListener)mCurrent).OnProductInputListLoad(_ProductInputsDB.getRowCount(),
                                                                                                _ProductInputsDB.getAllItems());
                            }
                            break;
                        }
                        case KYC_LIST:{
                            _KYCDB.SyncFromJSON         (response);
                            if(mCurrent != null &&
                               mCurrent instanceof API.OnKYCLoadListener){
                                ((API.OnKYCLoadListener)mCurrent)        .OnKYCListLoad(_KYCDB.getRowCount(),
                                                                                        _KYCDB.getAllItems());
                            }

                            break;
                        }
                        case LANGUAGE_LIST:{
                            _TranslationsDB.SyncFromJSON         (response);
                            if(mCurrent != null &&
                               mCurrent instanceof API.OnTranslationsLoadListener){
                                ((API.OnTranslationsLoadListener)mCurrent)        .OnTranslationsLoad(_TranslationsDB.getRowCount());
                            }
                            break;
                        }
                        case TX_TYPE_LIST:{
                            _TxTypeDB.SyncFromJSON         (response);
                            if(mCurrent != null &&
                               mCurrent instanceof API.OnTxTypeListener){
                                ((API.OnTxTypeListener)mCurrent)  .OnTxTypesLoad(_TxTypeDB.getRowCount());
                            }
                            break;
                        }
                    }
                }
                catch (Exception err){
                    // Any exception, including one from a sync, is only printed, so the fragment
                    // gets no load callback for that reply.
                    err.printStackTrace();
                }
            }

            @Override
            public void onRequestFailed(RequestType type, int statusCode, final String apiMessage, Throwable throwable) {
                super.onRequestFailed(type, statusCode, apiMessage, throwable);

				// A 401 skips the message box, but the error text still goes to the splash
				// fragment and to any OnRequestFailedListener.
				if(statusCode != HttpURLConnection.HTTP_UNAUTHORIZED)
                    Utils.showMessageBox(ctx, ErrorMsg);
                SetFragMessage(ErrorMsg);
                if(mCurrent != null &&
                    mCurrent instanceof API.OnRequestFailedListener){
                    ((API.OnRequestFailedListener)mCurrent).OnRequestFailed(type, ErrorMsg);
                }
            }
        };

//--------------------------------------------------[ ACTIVITY ]------------------------------------------------------------------------

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_splash);

                // Routes all API replies for this screen to apiListener.
                apiManager              .setListener(apiListener);

                // Extract the data passed in via the intent.
                Bundle b = getIntent().getExtras();
                // create a message here as we have the data.
                if (b != null && b.containsKey("google.message_id")) {
                        // We have a message extract the info...
                        Message msg = new Message();
                        // Extras carrying "google.message_id" are treated as a push message.
                        // An accountID or customerID that is missing or not numeric stops the
                        // parsing there, and the ids not read stay 0.
                        try {
                                msg.AccountID           = Long.parseLong(b.getString("accountID"));
                                msg.CustomerID          = Long.parseLong(b.getString("customerID"));
                        } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                        }
                        // These fields are read whether or not the id parsing failed; absent keys
                        // give null strings and a sent time of 0.
                        msg.Title                       = b.getString("title");
                        msg.Body                        = b.getString("body");
                        msg.MsgTime                     = b.getLong("google.sent_time");
                        msg.MsgID                       = b.getString("google.message_id");

                        // The message is stored before any routing decision, so it is kept even
                        // when the app goes straight to ExecuteApplication.
                        _msgDB.addMessage               (msg);
                }

                // When the app is already marked running, the splash and the data refresh are
                // skipped, and routing happens at once.
                if (AppManager.isRunningAlready()) {
                        // Execute the app as the user should be logged in.
                        // Go through the application.
                        ExecuteApplication();
                        return;
                }

                // Set the activities main running state to true here.
                AppManager.setRunning           ();

                // mCurrent is the fragment that SetFragMessage, ProcessStack and apiListener
                // address; they act only when it is a SplashFragment or implements the relevant
                // listener.
                mCurrent                        = new SplashFragment();
                // Add this fragment to the 'frameLayout' FrameLayout
                FragmentManager fragMan
                                                = getSupportFragmentManager();
                FragmentTransaction transaction
                                                = fragMan.beginTransaction();
                transaction                     .add(R.id.frameLayout, mCurrent);
                transaction                     .commit();
        }

        @Override
        protected void onStart(){
                super.onStart();
                // The refresh queue is built on every onStart, after onCreate has added the
                // fragment.
                BuildRequestStack();
        }

        /**
         * Public entry to routing; it just runs ExecuteApplication.
         */
        public void ExecuteChangeCallBack(){
                ExecuteApplication();
        }

        private void ExecuteApplication(){

                Intent i;
                // Example: a CustomerID of 0, as left by ShortLoginActivity.logOut, fails the >= 1
                // test, so checkTokensAreStillValid is not called and the stored SecureData
                // decides the target.
                final long CustomerID           = AppManager.getInstance().CustomerID;

                if (CustomerID       >= 1 &&
                        apiManager              .checkTokensAreStillValid()){
                        // valid app launch as user is authed.
                        i                       = new Intent(this, MainActivity.class);
                        Bundle b                = new Bundle();
                        b.putLong               ("customer_id", CustomerID);
                        i                       .putExtras(b);
                } else {
                        // Check to see if we have some user details to make a login possible.
                        final SecureData data   = new SecureData(AppManager.getSharedPreferences());
                        data                    .load();
                        // Valid stored details allow the PIN screen; missing or invalid ones need
                        // the full login.
                        if (!data.isValid()) {
                                // Running for the first time or logged out....
                                i               = new Intent(this, LoginActivity.class);
                        } else {
                                // Login for user with a pin...
                                i               = new Intent(this, ShortLoginActivity.class);
                        }
                }

                // finish removes the splash from the back stack once the next screen is started
                // and the fade transition is set.
                startActivity                   (i);
                overridePendingTransition       (R.anim.fadein, R.anim.fadeout);
                finish                          ();
        }

        /**
         * Adds one LoadType for each cache that needs a resync, in a fixed order, then starts
         * processing.
         */
        private void BuildRequestStack(){

                // Check to see if we need to load data for the app to start with.
                if(! Utils.isNetworkOnline(this) &&
                        (_SettingsDB.NeedsResync() ||
                                _CurrenciesDB.NeedsResync()       ) ){
                        // Cannot process call API without a network connection.
                        SetFragMessage(getResources().getString(R.string.problem_internet_required));
                        // When offline, only stale settings or currencies block startup: the
                        // message stays on the fragment and nothing is queued. Other stale caches
                        // alone do not block, and their loads are still queued.
                        return;
                }

                if(_SettingsDB.NeedsResync()         ||
                        _CurrenciesDB.NeedsResync()) {
                        // ArrayDeque.add appends to the tail while pop takes from the head, so
                        // entries run in the order added; with SETTINGS and PRODUCT both stale,
                        // settings load first.
                        stack                   .add(LoadType.SETTINGS);
                }

                if (_KYCDB.NeedsResync())
                        stack                   .add(LoadType.KYC);

                if (_ProductInputsDB.NeedsResync())
                        stack                   .add(LoadType.INPUTS);

                if (_ProductDB.NeedsResync())
                        stack                   .add(LoadType.PRODUCT);

                if (_TranslationsDB.NeedsResync())
                        stack                   .add(LoadType.LANG);

                if (_TxTypeDB.NeedsResync())
                        stack                   .add(LoadType.TX_TYPES);

                ProcessStack                    ();
        }



        /**
         * Each call issues at most one refresh request, and the queue advances only when
         * ProcessStack is called again. An empty queue shows the start message and begins the
         * SplashFragment countdown.
         */
        public void ProcessStack(){

                if(stack.isEmpty()){

                        SetFragMessage(getString(R.string.loading_start));
                        if(mCurrent != null &&
                           mCurrent instanceof SplashFragment){
                                ((SplashFragment)mCurrent)              .StartCountDown();
                        }

                        return;
                }

                // If we got here dequeue the stack and work our way through it.
                LoadType toLoad                 = stack.pop();
                // pop has removed the oldest entry; each case shows a loading message naming the
                // data set, then calls the matching Refresh method with false.
                switch (toLoad){
                        case SETTINGS:{
                                SetFragMessage(getString(R.string.loading_txt, getString(R.string.load_settings)));
                                RefreshSettings         (false);
                                break;
                        }
                        case KYC:{
                                SetFragMessage(getString(R.string.loading_txt, getString(R.string.load_kyc)));
                                RefreshKYCList          (false);
                                break;
                        }
                        case INPUTS:{
                                SetFragMessage(getString(R.string.loading_txt, getString(R.string.load_inputs)));
                                RefreshProductInputDefinitionsList(false);
                                break;
                        }
                        case PRODUCT:{
                                SetFragMessage(getString(R.string.loading_txt, getString(R.string.load_products)));
                                RefreshProductList      (false);
                                break;
                        }
                        case LANG:{
                                SetFragMessage(getString(R.string.loading_txt, getString(R.string.load_translations)));
                                RefreshTranslationsList (false);
                                break;
                        }
                        case TX_TYPES:{
                                SetFragMessage(getString(R.string.loading_txt, getString(R.string.load_tx_types)));
                                RefreshTxTypesList      (false);
                                break;
                        }
                }
        }

        /**
         * Does nothing unless the current fragment is a SplashFragment.
         */
        private void SetFragMessage(String sMsg){

                if(mCurrent != null &&
                   mCurrent instanceof SplashFragment){
                        ((SplashFragment)mCurrent).ShowMessage(sMsg);
                }
        }

}
