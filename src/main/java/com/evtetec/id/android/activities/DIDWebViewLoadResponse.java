package com.evtetec.id.android.activities;

import com.evtetec.id.android.processor.DIDInternalElement;

import java.util.Map;

/**
 * Result of a lightbox page fetch: the response headers (kept for the next conditional request),
 * the page, and whether it changed since the last fetch (false on a 304).
 */
@DIDInternalElement
class DIDWebViewLoadResponse {
    /**
     * The map is kept as given, not copied, so later changes made through the caller's map show
     * here.
     */
    private final Map<String, String> responseHeaders;
    private final String payload;
    private final boolean modified;

    /**
     * modified is false on a 304, and the headers are then still the ones to send with the next
     * conditional request.
     */
    DIDWebViewLoadResponse(Map<String, String> responseHeaders, String payload, boolean modified) {
        this.responseHeaders = responseHeaders;
        this.payload = payload;
        this.modified = modified;
    }

    Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    String getPayload() {
        return payload;
    }

    boolean isModified() {
        return modified;
    }
}
