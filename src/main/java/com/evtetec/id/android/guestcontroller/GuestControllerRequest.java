/*
 * Volley JSON request that sends a string body with caller-given headers and turns a Guest
 * Controller reply into a typed object. On success, parseNetworkResponse builds T with Gson. When
 * T is a GuestControllerResponse, it also fills in the raw JSON, the "data" object, the headers
 * and the status from the same bytes. On failure, parseNetworkError does the same for the error
 * body and wraps the result in a GuestControllerError, falling back to Volley's own error when the
 * body is absent or can't be parsed.
 */
package com.evtetec.id.android.guestcontroller;

import com.evtetec.id.android.processor.DIDInternalElement;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom json request for interacting with guest controller. Converts GC responses into a
 * simple {@link GuestControllerResponse} which includes http details like header
 * and status codes, along with the raw json.
 */
@DIDInternalElement
class GuestControllerRequest<T> extends JsonRequest<T> {

    /**
     * Gson target type; only when the parsed instance is a GuestControllerResponse are the fields
     * Gson does not map (raw, data, headers, status) filled in.
     */
    private final Class<T> clazz;
    private final Gson gson = new Gson();
    private final Map<String, String> headers;

    /**
     * Initial timeout handed to the retry policy below, which also allows one retry with a backoff
     * multiplier of 1.0.
     */
    private static final int DEFAULT_TIMEOUT_MS = 6000;

    protected GuestControllerRequest(int method, String url,
            Class<T> clazz, Map<String, String> headers, String requestBody,
            Response.Listener<T> listener, Response.ErrorListener errListener) {
        super(method, url, requestBody, listener, errListener);

        this.clazz = clazz;
        this.headers = headers;

        this.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                1,
                1.0F));

        // Replies are never written to Volley's cache, so every call reaches the server.
        this.setShouldCache(false);
    }

    @Override
    @DIDInternalElement
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null header map falls back to Volley's default headers instead of sending none.
        return this.headers != null ? this.headers : super.getHeaders();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // The body is read twice: Gson fills the annotated fields of T, while org.json keeps
            // the full tree, including "data", which Gson leaves unmapped.
            T rep = gson.fromJson(jsonString, this.clazz);

            JSONObject json = new JSONObject(jsonString);

            if (rep instanceof GuestControllerResponse) {

                // Only a present, non-null "data" is copied; if "data" holds something other than
                // an object, getJSONObject throws and the whole reply becomes a ParseError. For
                // {"data":null,"error":{...}} data stays null.
                if (!json.isNull("data")) {
                    ((GuestControllerResponse) rep).setData(json.getJSONObject("data"));
                }
                ((GuestControllerResponse) rep).setRaw(json);
                ((GuestControllerResponse) rep).setHeaders(response.headers);
                ((GuestControllerResponse) rep).setStatusCode(response.statusCode);
            }

            return Response.success(rep, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | UnsupportedEncodingException | JsonSyntaxException je) {
            // Volley hands this ParseError to the error listener instead of the success listener.
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {

        // Errors that carry no response body, such as a timeout, cannot be parsed and are returned
        // unchanged.
        if (volleyError != null && volleyError.networkResponse != null &&
                volleyError.networkResponse.data != null) {
            try {
                String jsonString = new String(volleyError.networkResponse.data, HttpHeaderParser
                        .parseCharset(volleyError.networkResponse.headers));

                JSONObject json = new JSONObject(jsonString);

                GuestControllerResponse guestControllerResponse =
                        gson.fromJson(jsonString, GuestControllerResponse.class);

                if (!json.isNull("data")) {
                    guestControllerResponse.setData(json.getJSONObject("data"));
                }

                guestControllerResponse.setRaw(json);
                guestControllerResponse.setHeaders(volleyError.networkResponse.headers);
                guestControllerResponse.setStatusCode(volleyError.networkResponse.statusCode);

                // The message is the key error code, for example MISSING_VALUE, and the original
                // Volley error is kept as the cause so its network response is still reachable.
                GuestControllerError error =
                        new GuestControllerError(guestControllerResponse.getKeyError(), volleyError);
                error.setResponse(guestControllerResponse);

                return error;

            } catch (JSONException | UnsupportedEncodingException | JsonSyntaxException je) {
                // Fall through and let Volley handle it.
            }
        }

        // Reached when there is no body or parsing threw; callers then get the plain VolleyError
        // with no parsed response attached.
        return volleyError;
    }
}
