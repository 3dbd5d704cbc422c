/*
 * Base listener for API replies. Every hook is an empty default except onRequestFailed, so
 * subclasses override only the hooks they need. onRequestFailed turns a failure into readable text
 * in ErrorMsg, using string resources from the stored Context: a general message first, a timeout
 * message for ConnectTimeoutException, and for HttpResponseException a message chosen by status
 * code. An overriding subclass can call the base method and then read ErrorMsg.
 */
package com.garnelin.kwikpay.api.models;

import android.content.Context;

import com.garnelin.kwikpay.R;
import com.google.android.gms.maps.model.LatLngBounds;

import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API Callback  class for API clients
 *
 */
public abstract class APICallback {
    protected Context ctx;
    /**
     * The last failure text. It starts empty and is set only in onRequestFailed, so it keeps the
     * previous message until the next failure.
     */
    protected String ErrorMsg;

    public APICallback(Context ctx) {
        this.ctx = ctx;
        ErrorMsg = "";
    }

    public void onResponseItem(RequestType rType, JSONObject jsonResponse) {
    }

    public void onResponseList(RequestType rType, JSONArray jsonResponse) {
    }

    public void onRequestFailed(RequestType rType, int statusCode, String response, Throwable error) {
        // ctx must be non-null, because getString is called on it on every failure.
        ErrorMsg = ctx.getString(R.string.problem_request_failed);

        if (error instanceof ConnectTimeoutException) {
            ErrorMsg = ctx.getString(R.string.problem_request_timeout);
        }

        // Status codes other than 400, 401, 500, 502 and 503 keep the general text. For example, a
        // 404 stays problem_request_failed.
        if (error instanceof HttpResponseException) {
            switch (statusCode) {
                case 502:
                case 503: {
                    ErrorMsg = ctx.getString(R.string.problem_service_unavailable);
                    break;
                }
                case 500: {
                    ErrorMsg = ctx.getString(R.string.problem_service_failure);
                    break;
                }
                case 400: {
                    ErrorMsg = ctx.getString(R.string.problem_request_bad);
                    break;
                }
                case 401: {
                    ErrorMsg = ctx.getString(R.string.problem_expired_session);
                    break;
                }
            }
        }
    }

    public void onErrorResponseReturned(RequestType rType, ResponseError error) {
    }

    public void onMapPointsBounded(LatLngBounds latLngBounds, JSONObject jsonObject) {
    }

    public void onFCMRequest(boolean isRegistered, String message) {
    }

    public void onLogout(long customerID) {
    }

    public void onUploadSuccess(String fileName, String url) {
    }

    public void onAuthorisationExpired(RequestType rType) {
    }

    public void onUserAuthorized(long customerID) {
    }

    public void onTxPosition(JSONObject position) {
    }

}
