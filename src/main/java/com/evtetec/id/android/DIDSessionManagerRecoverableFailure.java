/*
 * A session failure that does not force a logout. It keeps the HTTP status, its own copy of the
 * response headers, the raw error JSON, and an ImprovedGuestControllerError parsed from that JSON.
 * getFailureInformation exposes the status, headers and response only for the actionable
 * categories or codes checked there; otherwise it returns an empty object. getLocalizedMessage
 * looks up the error category in DIDErrorStrings and uses "N/A" if the lookup throws.
 */
package com.evtetec.id.android;

import com.evtetec.id.android.improvedguestcontroller.ImprovedGuestControllerError;
import com.evtetec.id.android.processor.DIDInternalElement;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@DIDInternalElement
public class DIDSessionManagerRecoverableFailure extends DIDSessionManagerFailure {

    private static final String PPU_ACTIONABLE_INPUT_CATEGORY = "PPU_ACTIONABLE_INPUT";

    private int status;
    /**
     * The constructor copies entries into this map with putAll, so later changes to the caller's
     * map do not affect it.
     */
    private Map<String, String> headers = new HashMap<>();
    private JSONObject rawInformation;
    private ImprovedGuestControllerError error;

    protected static DIDSessionManagerRecoverableFailure getDefaultError() {
        // A generic failure with status 400, no headers and an empty error body.
        return new DIDSessionManagerRecoverableFailure(HttpURLConnection.HTTP_BAD_REQUEST, Collections.<String, String>emptyMap(), new JSONObject());
    }

    /**
     * Initializes this class with the error JSON from the provider, extracting the status, headers and
     * the rawInformation JSON object
     * @param status HTTP status
     * @param headers response headers
     * @param rawInformation raw error response
     */
    protected DIDSessionManagerRecoverableFailure(int status, Map<String, String> headers, JSONObject rawInformation) {
        // Derives the parsed error from the same JSON that is stored as rawInformation, so the two
        // always describe the same response.
        this(status, headers, rawInformation, new ImprovedGuestControllerError(rawInformation));
    }

    protected DIDSessionManagerRecoverableFailure(int status, Map<String, String> headers, JSONObject rawInformation, ImprovedGuestControllerError error) {
        this.status = status;
        this.headers.putAll(headers);
        this.rawInformation = rawInformation;
        this.error = error;
    }

    @Override
    @DIDInternalElement
    public boolean isForcedLogout() {
        return false;
    }

    @Override
    @DIDInternalElement
    public String getDiagnostics() {
        return null;
    }

    @Override
    @DIDInternalElement
    public JSONObject getFailureInformation() {

        JSONObject actionableInformation = new JSONObject();
        try {
            String keyErrorCategory = error.getKeyErrorCategory();
            String keyErrorCode = error.getKeyErrorCode();

            // For example, category PPU_ACTIONABLE_INPUT, or code PPU_LEGAL or PPU_MARKETING,
            // produces an object with "headers", "status" and "response" keys. Any other category
            // or code yields an empty object.
            if (PPU_ACTIONABLE_INPUT_CATEGORY.equals(keyErrorCategory)
                    || "PPU_LEGAL".equals(keyErrorCode)
                    || "PPU_MARKETING".equals(keyErrorCode)){
                actionableInformation.put("headers", new JSONObject(headers));
                actionableInformation.put("status", status);
                actionableInformation.put("response", rawInformation);
            }

        } catch (Exception ex) {
            // A failure is logged, and the object is returned with whatever keys were set before
            // the exception.
            DIDLogger.logException(DIDSessionManagerFailure.class.getSimpleName(), ex);
        }

        return actionableInformation;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    @DIDInternalElement
    public String getLocalizedMessage() {
        String message;
        try {
            // The message is keyed by the error category here, not by the error code.
            message = DIDErrorStrings.getString(error.getKeyErrorCategory());
        } catch (Exception ex) {
            DIDLogger.logException(DIDSessionManagerFailure.class.getSimpleName(), ex);
            // If the lookup throws, the message falls back to "N/A" instead of propagating the
            // exception.
            message = "N/A";
        }
        return message;
    }
}
