/*
 * Wraps one Guest Controller reply as status code, headers, the whole JSON object, its "data"
 * object and an ImprovedGuestControllerError read from the same object. The NetworkResponse
 * constructor decodes the body and delegates to the main constructor. There, a null JSON object is
 * the only signal of a connectivity error.
 */
package com.evtetec.id.android.improvedguestcontroller;

import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.processor.DIDInternalElement;
import com.android.volley.NetworkResponse;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@DIDInternalElement
public class ImprovedGuestControllerResponse {
    private int statusCode;
    private Map<String, String> headers;
    private JSONObject rawJSON;
    private JSONObject backingJSON;
    private ImprovedGuestControllerError error;
    private boolean isConnectivityError;

    @DIDInternalElement
    public ImprovedGuestControllerResponse(int statusCode, JSONObject responseWithOptionalData, Map<String, String> headers) {
        // Only this branch sets isConnectivityError; data and error stay null, so hasError()
        // returns false.
        if (responseWithOptionalData == null) {
            rawJSON = new JSONObject();
            isConnectivityError = true;
        } else {
            this.statusCode = statusCode;
            this.headers = headers;
            rawJSON = responseWithOptionalData;

            isConnectivityError = false;
            try {
                // A missing or non-object "data" becomes an empty object, so getData() is non-null
                // whenever a JSON object was supplied.
                backingJSON = rawJSON.getJSONObject("data");
            } catch (JSONException e) {
                backingJSON = new JSONObject();
            }

            // Built even for successful replies; hasError() then depends on whether the reply's
            // "error" object is present and non-empty, so {"data":{},"error":{}} gives false.
            error = new ImprovedGuestControllerError(rawJSON);
        }
    }

    @DIDInternalElement
    public ImprovedGuestControllerResponse(NetworkResponse networkResponse) {
        // Only a null NetworkResponse reaches the connectivity branch. The silent parser returns
        // an empty object for an unreadable body, so that case yields a normal response with empty
        // data and no error.
        this(networkResponse == null ? HttpURLConnection.HTTP_BAD_REQUEST : networkResponse.statusCode,
                networkResponse == null ? null : DIDNetworkResponseUtils.getJSONObjectFromResponseSilently(networkResponse),
                networkResponse == null ? null : networkResponse.headers);
    }

    @DIDInternalElement
    public boolean isConnectivityError() {
        return isConnectivityError;
    }

    @DIDInternalElement
    public boolean hasData() {
        return !DIDUtils.isNullOrEmpty(backingJSON);
    }

    @DIDInternalElement
    public JSONObject getData() {
        return backingJSON;
    }

    @DIDInternalElement
    public boolean hasError() {
        return error != null
                ? error.hasData() : false;
    }

    @DIDInternalElement
    public ImprovedGuestControllerError getError() {
        return error;
    }

    @DIDInternalElement
    public Map<String, String> getHeaders() {
        return headers;
    }

    @DIDInternalElement
    public int getStatusCode() {
        return statusCode;
    }

    @DIDInternalElement
    public JSONObject getRawResponse() {
        return rawJSON;
    }
}
