/*
 * Turns the raw body of an asynchronous HTTP reply into JSON and passes it to an APICallback.
 * Whether the body is parsed as an object or an array depends on the request type given to the
 * constructor. CUSTOMER_INFO and SYSTEM_CONFIG replies are parsed as one JSONObject, and every
 * other type as a JSONArray. A transport failure, or a body that will not parse, ends in the
 * callback's onRequestFailed with the request type, the status code and the best available text.
 */
package com.garnelin.kwikpay.api.handlers;

import com.garnelin.kwikpay.api.models.APICallback;
import com.garnelin.kwikpay.api.models.RequestType;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic ResponseHandler class for API clients
 *
 */
public class GenericResponseHandler extends AsyncHttpResponseHandler {
    public static final String TAG = "GenericResponseHandler";
    private final RequestType rType;
    private final APICallback CallBack;

    public GenericResponseHandler(RequestType type, final APICallback mCallBack) {
        super();
        this.CallBack = mCallBack;
        this.rType = type;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        String response = new String(responseBody);
        try {
            // With no callback, a parsed reply is dropped and nothing is reported.
            if (CallBack != null) {
                switch (rType) {
                    case CUSTOMER_INFO:
                    case SYSTEM_CONFIG: {
                        CallBack.onResponseItem(rType, new JSONObject(response));
                        break;
                    }
                    default: {
                        CallBack.onResponseList(rType, new JSONArray(response));
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // A body that does not parse as the expected shape is told as a failed request.
            e.printStackTrace();
            onFailure(statusCode, headers, responseBody, e);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                          Throwable error) {
        String response = error.getMessage();
        // The error message is only the fallback. A non-empty body, such as the server's own error
        // text, replaces it so the callback sees what the server sent.
        if (responseBody != null && responseBody.length > 0) {
            response = new String(responseBody);
        }
        if (CallBack != null) {
            CallBack.onRequestFailed(rType, statusCode, response, error);
        }
    }
}
