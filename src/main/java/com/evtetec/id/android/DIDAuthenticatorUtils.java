package com.evtetec.id.android;

import com.evtetec.id.android.localdata.DIDLocalData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The authenticator a guest signed in with (password, a social provider, ...) is kept in local data
 * under "<CLIENTID>.authenticator", taken from the guest token's "authenticator" entry.
 */
public final class DIDAuthenticatorUtils {

    private static final String TAG = DIDAuthenticatorUtils.class.getSimpleName();
    private static final String AUTHENTICATOR_KEY_SUFFIX = ".authenticator";
    private static final String TOKEN_AUTHENTICATOR_KEY = "authenticator";

    private DIDAuthenticatorUtils() {
    }

    public static String retrieveAuthenticatorKey() {
        // Example: client id "ABC" gives "ABC.authenticator"; a null client id gives
        // "null.authenticator".
        return DIDSessionConfig.getClientId() + AUTHENTICATOR_KEY_SUFFIX;
    }

    /**
     * Local data that stores the current guest's authenticator ("" when the token names none).
     */
    public static DIDLocalData createAuthenticatorData() {
        JSONObject token = DIDGuest.getInstance().getTokenJSON();
        // No token and a token without the entry both store "", so the key is overwritten, not
        // removed.
        String authenticator = token != null ? token.optString(TOKEN_AUTHENTICATOR_KEY) : "";
        try {
            // Shape: {"data": {"<CLIENTID>.authenticator": "<authenticator>"}}.
            JSONObject data = new JSONObject().put(retrieveAuthenticatorKey(), authenticator);
            return localData(new JSONObject().put("data", data));
        } catch (JSONException e) {
            DIDLogger.logException(TAG, e);
            return null;
        }
    }

    /**
     * Local data that asks for the stored authenticator.
     */
    public static DIDLocalData createAuthenticatorRetrievalKey() {
        try {
            // Shape: {"keys": ["<CLIENTID>.authenticator"]}.
            return localData(new JSONObject().put("keys", new JSONArray().put(retrieveAuthenticatorKey())));
        } catch (JSONException e) {
            DIDLogger.logException(TAG, e);
            return null;
        }
    }

    /**
     * Returns null when DIDLocalData rejects the JSON; both factories pass that null on, so
     * callers must check for it.
     */
    private static DIDLocalData localData(JSONObject json) {
        try {
            return new DIDLocalData(json.toString());
        } catch (DIDLocalData.LocalDataException e) {
            DIDLogger.logException(TAG, e);
            return null;
        }
    }
}
