package com.garnelin.kwikpay.api;

import android.content.Context;
import android.location.Location;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.api.config.APIEndpoints;
import com.garnelin.kwikpay.api.handlers.GenericResponseHandler;
import com.garnelin.kwikpay.api.models.APICallback;
import com.garnelin.kwikpay.api.models.RequestType;
import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.models.CoreTransaction;
import com.garnelin.kwikpay.models.FileUpload;
import com.google.android.gms.maps.model.LatLngBounds;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.client.HttpResponseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Sends every request to the server named by the api_url setting (POST, form fields) and hands the
 * replies to the listener through GenericResponseHandler. Replies that a caller takes in another
 * form (login, logout, push registration, transaction, bounded map points, upload, position) are
 * turned into that form here. The session token is kept in the shared preferences, so every
 * instance sends the session that another one opened.
 */
public class APIManager {
    public static final String TAG = "APIManager";

    private static final String KEY_TOKEN = "api_session_token";
    private static final String KEY_EXPIRES = "api_session_expires";

    private final Context ctx;
    private final String baseUrl;
    private final AsyncHttpClient client;
    /**
     * May stay null (the push service sets none); replies are then dropped.
     */
    private APICallback listener;

    public APIManager(Context ctx) {
        this.ctx = ctx;
        this.baseUrl = ctx.getString(R.string.api_url);
        client = new AsyncHttpClient();
        // One retry after half a second, so a server that is down is reported soon.
        client.setMaxRetriesAndTimeout(1, 500);
        // Requests go out one after another in the order they were made (e.g. the push token is
        // dropped before the logout ends the session); the thread ends when idle.
        ThreadPoolExecutor sender = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        sender.allowCoreThreadTimeOut(true);
        client.setThreadPool(sender);
    }

    public void setListener(APICallback listener) {
        this.listener = listener;
    }

    //region Session
    public void loginRequest(String uniqueID, String password, String pin) {
        RequestParams params = new RequestParams();
        params.put("UniqueID", uniqueID);
        params.put("Password", password);
        params.put("PIN", pin);
        send(APIEndpoints.LOGIN_URL, params, new Translator(RequestType.LOGIN_REQUEST, ""));
    }

    /**
     * True only while a session opened by loginRequest exists and has not expired; asks nothing.
     */
    public boolean checkTokensAreStillValid() {
        long expires = Long.parseLong(AppManager.LoadPreference(KEY_EXPIRES, "0"));
        return !getToken().isEmpty() && expires > System.currentTimeMillis();
    }

    /**
     * The session is forgotten here at once, whatever the server answers.
     */
    public void logoutRequest(long customerID) {
        String token = getToken();
        AppManager.RemovePreference(KEY_TOKEN);
        AppManager.RemovePreference(KEY_EXPIRES);

        if (token.isEmpty()) {
            // No session to end on the server.
            if (listener != null)
                listener.onLogout(customerID);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("Token", token);
        Translator translator = new Translator(RequestType.LOGOUT_REQUEST, token);
        translator.customerID = customerID;
        send(APIEndpoints.LOGOUT_URL, params, translator);
    }

    public void storeFCMOnServer(long customerID, String token, boolean register) {
        RequestParams params = sessionParams(customerID);
        params.put("PushToken", token);
        params.put("Register", String.valueOf(register));
        Translator translator = new Translator(RequestType.REGISTER_FCM, getToken());
        translator.register = register;
        send(APIEndpoints.PUSH_REGISTER, params, translator);
    }
    //endregion

    //region Customer
    public void getCustomerAccounts(long customerID) {
        send(APIEndpoints.ACCOUNTS_URL, sessionParams(customerID), new Translator(RequestType.CUSTOMER_ACCOUNTS, getToken()));
    }

    public void getCustomerInfo(long customerID) {
        send(APIEndpoints.INFO_URL, sessionParams(customerID), new Translator(RequestType.CUSTOMER_INFO, getToken()));
    }

    /**
     * The account's history of the last dayCount days.
     */
    public void getTransactionInfo(long customerID, long accountID, int dayCount) {
        RequestParams params = sessionParams(customerID);
        params.put("AccountID", String.valueOf(accountID));
        params.put("Days", String.valueOf(dayCount));
        send(APIEndpoints.TX_LIST, params, new Translator(RequestType.TX_LIST, getToken()));
    }

    public void getVoucherInfo(long customerID) {
        send(APIEndpoints.VOUCHER_LIST, sessionParams(customerID), new Translator(RequestType.VOUCHER_LIST, getToken()));
    }

    /**
     * The reply comes back as onResponseItem(TX_SUCCESS or TX_FAILURE, result).
     */
    public void runFinancialTransaction(CoreTransaction transaction) {
        RequestParams params = sessionParams(transaction.getCustomerID());
        params.put("AccountID", String.valueOf(transaction.getAccountID()));
        params.put("PIN", transaction.getPin());
        params.put("Currency", transaction.getCurrency());
        // The command first, then the values in the order the form added them.
        params.put("Parameters", new JSONArray(transaction.getParameters()).toString());
        if (transaction.getLocation() != null) {
            params.put("Latitude", String.valueOf(transaction.getLocation().latitude));
            params.put("Longitude", String.valueOf(transaction.getLocation().longitude));
        }
        send(APIEndpoints.RUN_TRANSACTION, params, new Translator(RequestType.RUN_TRANSACTION, getToken()));
    }

    /**
     * The file goes as URL-safe Base64 in a form field, with its send data as fields of their own.
     */
    public void uploadDocument(long customerID, FileUpload upload) {
        RequestParams params = sessionParams(customerID);
        params.put("AttachToID", String.valueOf(upload.getAttachToID()));
        params.put("AttachType", upload.getAttachType().name());
        params.put("UploadType", upload.getUploadType().name());
        params.put("FileName", upload.getFileName());
        params.put("ContentType", upload.getContentType());
        params.put("FileType", upload.getFileType());
        params.put("Data", upload.getBase64Data());
        for (Map.Entry<String, String> item : upload.getSendData().entrySet()) {
            params.put(item.getKey(), item.getValue());
        }
        send(APIEndpoints.UPLOAD_DOCUMENT, params, new Translator(RequestType.UPLOAD_DOCUMENT, getToken()));
    }

    public void saveTransactionLocation(long headerID, long accountID, Location location) {
        RequestParams params = new RequestParams();
        params.put("Token", getToken());
        params.put("HeaderID", String.valueOf(headerID));
        params.put("AccountID", String.valueOf(accountID));
        params.put("Latitude", String.valueOf(location.getLatitude()));
        params.put("Longitude", String.valueOf(location.getLongitude()));
        send(APIEndpoints.SAVE_TX_POSITION, params, new Translator(RequestType.TX_POSITION, getToken()));
    }
    //endregion

    //region Configuration (no session needed)
    public void getSystemConfiguration() {
        send(APIEndpoints.SETTINGS_URL, new RequestParams(), new Translator(RequestType.SYSTEM_CONFIG, ""));
    }

    public void getKYCList() {
        send(APIEndpoints.KYC_LIST, new RequestParams(), new Translator(RequestType.KYC_LIST, ""));
    }

    public void getProductInputDefinitionsList() {
        send(APIEndpoints.PRODUCT_INPUT_LIST, new RequestParams(), new Translator(RequestType.PRODUCT_INPUT_LIST, ""));
    }

    public void getProductList() {
        send(APIEndpoints.PRODUCT_LIST, new RequestParams(), new Translator(RequestType.PRODUCT_LIST, ""));
    }

    public void getMapPoints() {
        send(APIEndpoints.MAP_URL, new RequestParams(), new Translator(RequestType.MAP_POINTS, ""));
    }

    /**
     * The reply comes back as onMapPointsBounded with these same bounds.
     */
    public void getMapPointsBounded(LatLngBounds bounds) {
        RequestParams params = new RequestParams();
        params.put("SouthLat", String.valueOf(bounds.southwest.latitude));
        params.put("WestLng", String.valueOf(bounds.southwest.longitude));
        params.put("NorthLat", String.valueOf(bounds.northeast.latitude));
        params.put("EastLng", String.valueOf(bounds.northeast.longitude));
        Translator translator = new Translator(RequestType.MAP_POINTS_BOUNDED, "");
        translator.bounds = bounds;
        send(APIEndpoints.MAP_URL_BOUNDED, params, translator);
    }

    public void getTranslationList() {
        send(APIEndpoints.TRANSLATIONS, new RequestParams(), new Translator(RequestType.LANGUAGE_LIST, ""));
    }

    public void getTxTypesList() {
        send(APIEndpoints.TX_TYPE_LIST, new RequestParams(), new Translator(RequestType.TX_TYPE_LIST, ""));
    }
    //endregion

    private String getToken() {
        return AppManager.LoadPreference(KEY_TOKEN, "");
    }

    private RequestParams sessionParams(long customerID) {
        RequestParams params = new RequestParams();
        params.put("Token", getToken());
        params.put("CustomerID", String.valueOf(customerID));
        return params;
    }

    private void send(String endpoint, RequestParams params, Translator translator) {
        client.post(ctx, baseUrl + endpoint, params, new GenericResponseHandler(translator.type, translator));
    }

    /**
     * Stands between GenericResponseHandler and the listener: passes on what the listener takes as
     * it is, and turns the one-item replies into the hooks their callers override.
     */
    private class Translator extends APICallback {
        private final RequestType type;
        // The session the request was sent with ("" for none).
        private final String sentToken;
        private long customerID;
        private boolean register;
        private LatLngBounds bounds;

        Translator(RequestType type, String sentToken) {
            super(APIManager.this.ctx);
            this.type = type;
            this.sentToken = sentToken;
        }

        @Override
        public void onResponseItem(RequestType rType, JSONObject jsonResponse) {
            if (listener != null)
                listener.onResponseItem(rType, jsonResponse);
        }

        @Override
        public void onResponseList(RequestType rType, JSONArray jsonResponse) {
            try {
                switch (rType) {
                    case LOGIN_REQUEST: {
                        JSONObject session = jsonResponse.getJSONObject(0);
                        long customer = session.getLong("CustomerID");
                        AppManager.SaveToPreferences(KEY_TOKEN, session.getString("Token"));
                        AppManager.SaveToPreferences(KEY_EXPIRES,
                                String.valueOf(System.currentTimeMillis() + session.getLong("ExpiresIn") * 1000));
                        if (listener != null)
                            listener.onUserAuthorized(customer);
                        break;
                    }
                    case LOGOUT_REQUEST: {
                        if (listener != null)
                            listener.onLogout(customerID);
                        break;
                    }
                    case REGISTER_FCM: {
                        JSONObject result = jsonResponse.getJSONObject(0);
                        // Unregistering leaves the device unregistered, so the token is sent
                        // again on the next registration.
                        if (listener != null)
                            listener.onFCMRequest(register && result.getBoolean("Registered"), result.getString("Message"));
                        break;
                    }
                    case RUN_TRANSACTION: {
                        JSONObject result = jsonResponse.getJSONObject(0);
                        String status = result.optString("Status").toLowerCase();
                        boolean success = status.equals("completed") || status.equals("pending");
                        if (listener != null)
                            listener.onResponseItem(success ? RequestType.TX_SUCCESS : RequestType.TX_FAILURE, result);
                        break;
                    }
                    case MAP_POINTS_BOUNDED: {
                        JSONObject result = jsonResponse.getJSONObject(0);
                        if (listener != null)
                            listener.onMapPointsBounded(bounds, result);
                        break;
                    }
                    case UPLOAD_DOCUMENT: {
                        JSONObject result = jsonResponse.getJSONObject(0);
                        if (listener != null)
                            listener.onUploadSuccess(result.getString("FileName"), result.getString("Url"));
                        break;
                    }
                    case TX_POSITION: {
                        JSONObject result = jsonResponse.getJSONObject(0);
                        if (listener != null)
                            listener.onTxPosition(result);
                        break;
                    }
                    default: {
                        if (listener != null)
                            listener.onResponseList(rType, jsonResponse);
                        break;
                    }
                }
            } catch (JSONException e) {
                // A reply without the fields read above is told as a failed request, so no
                // caller waits for it.
                e.printStackTrace();
                onRequestFailed(rType, 500, e.getMessage(), new HttpResponseException(500, e.getMessage()));
            }
        }

        @Override
        public void onRequestFailed(RequestType rType, int statusCode, String response, Throwable error) {
            if (statusCode == 401) {
                if (!sentToken.isEmpty() && !sentToken.equals(getToken())) {
                    // This session has already ended here (logged out, or refused once before and
                    // told then); telling it again would start another logout.
                    if (rType == RequestType.LOGOUT_REQUEST && listener != null)
                        listener.onLogout(customerID);
                    return;
                }
                AppManager.RemovePreference(KEY_TOKEN);
                AppManager.RemovePreference(KEY_EXPIRES);
            }
            if (listener != null)
                listener.onRequestFailed(rType, statusCode, response, error);
        }
    }
}
