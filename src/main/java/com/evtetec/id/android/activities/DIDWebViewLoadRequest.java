/*
 * Volley GET request that checks whether a previously loaded page has changed. getHeaders turns
 * the stored ETag and Last-Modified headers into If-None-Match and If-Modified-Since.
 * parseNetworkResponse decodes the body into a DIDWebViewLoadResponse together with the headers
 * and a modified flag, and deliverResponse hands that to the listener.
 */
package com.evtetec.id.android.activities;

import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.processor.DIDInternalElement;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

@DIDInternalElement
class DIDWebViewLoadRequest extends Request<DIDWebViewLoadResponse> {
    private static final String TAG = DIDWebViewLoadRequest.class.getSimpleName();
    private static final String IF_MODIFIED_SINCE_HEADER_KEY = "If-Modified-Since";
    private static final String IF_NONE_MATCH_HEADER_KEY = "If-None-Match";
    private static final String ETAG_KEY = "ETag";
    private static final String LAST_MODIFIED_KEY = "Last-Modified";
    private Response.Listener<DIDWebViewLoadResponse> listener;
    /**
     * Headers from an earlier response. They must be non-null, since getHeaders reads them without
     * a check.
     */
    private Map<String, String> existingHeaders;

    protected DIDWebViewLoadRequest(String url, Map<String, String> existingHeaders, Response.Listener<DIDWebViewLoadResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.existingHeaders = existingHeaders;
        this.listener = listener;
    }

    @Override
    protected Response<DIDWebViewLoadResponse> parseNetworkResponse(NetworkResponse response) {
        String parsed = null;
        try {
            // The charset comes from the response Content-Type, and Volley's parseCharset falls
            // back to ISO-8859-1 when none is given.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset.
            parsed = new String(response.data);
            DIDLogger.logException(TAG, e);
        } catch (NullPointerException e) {
            DIDLogger.logException(TAG, e);
        }

        // The modified flag is false only when Volley reports a 304 Not Modified answer.
        DIDWebViewLoadResponse loadResponse = new DIDWebViewLoadResponse(response.headers, parsed, !response.notModified);
        // The null cache entry keeps Volley from caching this response.
        return Response.success(loadResponse, null);
    }

    @Override
    protected void deliverResponse(DIDWebViewLoadResponse response) {
        listener.onResponse(response);
    }

    @DIDInternalElement
    @Override
    public Map<String, String> getHeaders()
            throws AuthFailureError {

        // Only validator headers are sent. Example: {ETag, Last-Modified} yields both conditional
        // headers, while a map without them yields none, which makes the GET unconditional.
        Map<String, String> requiredHeadersForWebViewReuse = new HashMap<>();

        if (existingHeaders.get(ETAG_KEY) != null) {
            requiredHeadersForWebViewReuse.put(IF_NONE_MATCH_HEADER_KEY, existingHeaders.get(ETAG_KEY));
        }

        if (existingHeaders.get(LAST_MODIFIED_KEY) != null) {
            requiredHeadersForWebViewReuse.put(IF_MODIFIED_SINCE_HEADER_KEY, existingHeaders.get(LAST_MODIFIED_KEY));
        }

        return requiredHeadersForWebViewReuse;
    }

    @DIDInternalElement
    @Override
    public String getBodyContentType() {
        return "text/html";
    }
}
