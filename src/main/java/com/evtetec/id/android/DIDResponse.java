/*
 * Holds the immutable outcome of a DIDRequest: a response code, an optional data string, an
 * optional DIDException and the request it answers. Each public constructor sets at most one of
 * data and error and leaves the other null, so callers can tell success payloads from failures.
 */
package com.evtetec.id.android;

import com.evtetec.id.android.constants.DIDResponseCode;
import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
public class DIDResponse implements DIDResponseCode {
    private final int responseCode;
    private final String responseData;
    private final DIDException error;
    private final DIDRequest request;

    /**
     * Kept private so that no caller can build a response that carries both data and an error.
     */
    private DIDResponse(int responseCode, String responseData, DIDRequest request, DIDException error) {
        this.responseCode = responseCode;
        this.responseData = responseData;
        this.request = request;
        this.error = error;
    }

    @DIDInternalElement
    public DIDResponse(int responseCode, String responseData, DIDRequest request) {
        this(responseCode, responseData, request, null);
    }

    @DIDInternalElement
    public DIDResponse(int responseCode, DIDRequest request, DIDException error) {
        this(responseCode, null, request, error);
    }

    @DIDInternalElement
    public DIDResponse(int responseCode, DIDRequest request) {
        this(responseCode, null, request, null);
    }

    @DIDInternalElement
    public final int getResponseCode() {
        return responseCode;
    }

    @DIDInternalElement
    public final String getResponseData() {
        return responseData;
    }

    @DIDInternalElement
    public final DIDException getError() {
        return error;
    }

    @DIDInternalElement
    public DIDRequest getRequest() {
        return request;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{Response:");
        // The request may be null; the requestCode part is then left out. Example shape:
        // "{Response: requestCode: X responseCode: Y, error: E, message: M}".
        if (request != null) {
            sb.append(" requestCode: ").append(DIDWebUtils.getRequestCodeStr(request.getRequestCode()));
        }

        // The code is shown as a readable name from DIDWebUtils, not as a raw int.
        sb.append(" responseCode: ").append(DIDWebUtils.getResultCodeStr(responseCode));

        if (error != null) {
            // getLocalizedMessage returns getMessage unless DIDException overrides it, so the two
            // parts may repeat the same text.
            sb.append(", error: ").append(error.getMessage());
            sb.append(", message: ").append(error.getLocalizedMessage());
        }

        sb.append("}");
        return sb.toString();
    }
}
