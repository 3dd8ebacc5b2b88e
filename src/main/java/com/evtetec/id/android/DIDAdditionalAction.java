package com.evtetec.id.android;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Something the guest must still do after a login or token refresh that the service answered with
 * an error (for example accept new terms). Its information, {"status", "headers", "response"}, is
 * the request data of the page that handles it.
 */
public class DIDAdditionalAction {

    private static final String TAG = DIDAdditionalAction.class.getSimpleName();

    private final JSONObject information = new JSONObject();
    private final boolean isSSOLogin;

    /**
     * Defaults to an action that did not come from an SSO login.
     */
    public DIDAdditionalAction(int status, Map<String, String> headers, JSONObject data) {
        this(status, headers, data, false);
    }

    public DIDAdditionalAction(int status, Map<String, String> headers, JSONObject data, boolean isSSOLogin) {
        this.isSSOLogin = isSSOLogin;
        try {
            information.put("status", status);
            // Headers are optional; without them the information has no "headers" entry at all.
            if (headers != null) {
                information.put("headers", new JSONObject(headers));
            }
            // A null data leaves no "response" entry, since JSONObject.put with null removes the
            // key.
            information.put("response", data);
        } catch (JSONException e) {
            // A failed put is only logged, so the action keeps the entries already added.
            DIDLogger.logException(TAG, e);
        }
    }

    public JSONObject getInformation() {
        return information;
    }

    public boolean isSSOLogin() {
        return isSSOLogin;
    }
}
