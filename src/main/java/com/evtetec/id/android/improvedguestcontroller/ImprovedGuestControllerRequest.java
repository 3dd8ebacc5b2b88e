/*
 * Volley JSON request for Guest Controller calls whose successful result is always an
 * ImprovedGuestControllerResponse. Callers assemble it through Builder, which collects the method,
 * URL, optional JSON body, extra headers and listeners; build() passes the builder to the private
 * constructor. When a reply arrives, parseNetworkResponse decodes the body into a JSONObject and
 * wraps it with the status code and headers. A body that can't be decoded becomes a ParseError for
 * the error listener.
 */
package com.evtetec.id.android.improvedguestcontroller;

import android.util.Log;

import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.processor.DIDInternalElement;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@DIDInternalElement
public class ImprovedGuestControllerRequest extends JsonRequest<ImprovedGuestControllerResponse> {
    private static String TAG = ImprovedGuestControllerRequest.class.getSimpleName();

    /**
     * Never null after construction: a missing builder map becomes an empty map, so getHeaders can
     * merge it without a check.
     */
    private final Map<String, String> optionalHeaders;
    private static final int DEFAULT_TIMEOUT_IN_MS = 6000;

    @Override
    protected Response<ImprovedGuestControllerResponse> parseNetworkResponse(NetworkResponse response) {
        Response<ImprovedGuestControllerResponse> potentialResponse;
        int statusCode = response.statusCode;
        Map<String, String> headers = response.headers;

        // Decoding uses the charset named in the response headers, falling back to UTF-8; an empty
        // or non-object body throws JSONException here.
        try {
            JSONObject responseAsJson = DIDNetworkResponseUtils.getJSONObjectFromResponse(response);
            ImprovedGuestControllerResponse improvedResponse = new ImprovedGuestControllerResponse(statusCode, responseAsJson, headers);
            potentialResponse = Response.success(improvedResponse, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            Log.wtf(DIDLogger.tag(TAG), "Unexpected exception", e);
            potentialResponse = Response.error(new ParseError(e));
        } catch (JSONException je) {
            Log.wtf(DIDLogger.tag(TAG), "Unexpected exception", je);
            potentialResponse = Response.error(new ParseError(je));
        }

        return potentialResponse;
    }

    @Override @DIDInternalElement
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copies Volley's defaults into a fresh map and lays the optional headers over them, so on
        // a key clash the caller's value wins and the superclass map is left untouched.
        Map<String, String> headers = new HashMap<>(super.getHeaders());

        headers.putAll(optionalHeaders);

        return headers;
    }

    private ImprovedGuestControllerRequest(Builder builder) {
        // A null body object sends no body; otherwise the JSON is serialized with toString() and
        // passed on as the JsonRequest body string.
        super(builder.method.getId(), builder.url,
                builder.requestBody == null ? null : builder.requestBody.toString(),
                builder.listener,
                builder.errorListener);
        optionalHeaders = builder.headers != null ? builder.headers : Collections.<String, String>emptyMap();

        // Gives each request its own policy instance: six seconds, one retry, no backoff
        // growth.
        super.setRetryPolicy(new DefaultRetryPolicy(
                DEFAULT_TIMEOUT_IN_MS, 1,
                1.0F));
        // With caching off, nothing is written to Volley's cache, even though the success path
        // still parses cache headers.
        setShouldCache(false);
    }

    @DIDInternalElement
    public static class Builder {
        private RequestMethod method;
        private String url;
        private JSONObject requestBody;
        private Map<String, String> headers;
        private Response.Listener<ImprovedGuestControllerResponse> listener;
        private Response.ErrorListener errorListener;

        @DIDInternalElement
        public Builder(RequestMethod method, String url) {
            // Only the URL is validated here; the other builder fields stay null until their
            // setters are called.
            if (url == null) {
                throw new IllegalArgumentException("Invalid parameter value for url");
            }

            this.method = method;
            this.url = url;
        }

        @DIDInternalElement
        public Builder requestBody(JSONObject requestBody) {
            this.requestBody = requestBody;
            return this;
        }

        @DIDInternalElement
        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        @DIDInternalElement
        public Builder listener(Response.Listener<ImprovedGuestControllerResponse> listener) {
            this.listener = listener;
            return this;
        }

        @DIDInternalElement
        public Builder errorListener(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        /**
         * Each call creates a new request from the builder's current values, so one builder can
         * produce several requests.
         */
        @DIDInternalElement
        public ImprovedGuestControllerRequest build() {
            return new ImprovedGuestControllerRequest(this);
        }
    }

    @DIDInternalElement
    public enum RequestMethod {
        /**
         * These ids are the integers Volley's Request.Method uses for GET (0) and POST (1), passed
         * straight to the JsonRequest constructor.
         */
        GET(0),
        POST(1);

        private int id;
        RequestMethod(int id) {
            this.id = id;
        }

        int getId() {
            return id;
        }
    }


}
