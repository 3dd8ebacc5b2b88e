package com.evtetec.id.android.improvedguestcontroller;

import android.util.Log;

import com.evtetec.id.android.processor.DIDInternalElement;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place to keep random utilities for making sense of network responses.
 */
@DIDInternalElement
public class DIDNetworkResponseUtils {
    /**
     * Used when the Content-Type header names no charset.
     */
    private static final String DEFAULT_JSON_CHARSET = "utf-8";

    protected static JSONObject getJSONObjectFromResponse(NetworkResponse networkResponse)
            throws UnsupportedEncodingException, JSONException {
        // Throws on a null body or invalid JSON; the silent variant below turns that into an empty
        // object.
        String jsonString = new String(networkResponse.data,
                HttpHeaderParser.parseCharset(networkResponse.headers, DEFAULT_JSON_CHARSET));
        return new JSONObject(jsonString);
    }

    /**
     * Attempt to create a {@link JSONObject} from a {@link NetworkResponse}'s data.  If anything
     * goes wrong we log that silently and you're given an empty JsonObject.
     *
     * @param networkResponse response to try to get data from
     * @return JSONObject created from the response data or an empty JSONObject if parsing fails
     */
    @DIDInternalElement
    public static JSONObject getJSONObjectFromResponseSilently(NetworkResponse networkResponse) {
        // Never returns null; any failure, including a null response, yields an empty JSONObject
        // so callers need no null checks.
        JSONObject potentialErrorPayload;
        try {
            potentialErrorPayload = getJSONObjectFromResponse(networkResponse);
        } catch (Exception e) {
            Log.e(DIDNetworkResponseUtils.class.getSimpleName(), "Something went wrong parsing " +
                    "the NetworkResponse. Does it contain valid JSON?", e);
            potentialErrorPayload = new JSONObject();
        }

        return potentialErrorPayload;
    }
}
