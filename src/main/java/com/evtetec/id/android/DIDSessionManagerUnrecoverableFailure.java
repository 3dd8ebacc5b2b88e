/*
 * A session failure that always forces a logout. It holds an error category, an error code,
 * optional error details, and a status of 400 in every instance. The category, code and details
 * come either from an ImprovedGuestControllerError or from two strings with no details.
 * getDiagnostics and getFailureInformation report these fields, and getLocalizedMessage looks up
 * the error code in DIDErrorStrings.
 */
package com.evtetec.id.android;

import android.util.Log;

import com.evtetec.id.android.improvedguestcontroller.GuestControllerErrors;
import com.evtetec.id.android.improvedguestcontroller.ImprovedGuestControllerError;
import com.evtetec.id.android.processor.DIDInternalElement;

import org.json.JSONException;
import org.json.JSONObject;

@DIDInternalElement
public class DIDSessionManagerUnrecoverableFailure extends DIDSessionManagerFailure {

    /**
     * Neither constructor sets a different value, so every instance reports status 400.
     */
    private int status = 400;
    private String keyErrorCategory;
    private String keyErrorCode;
    private GuestControllerErrors errorDetails;

    @DIDInternalElement
    public DIDSessionManagerUnrecoverableFailure(ImprovedGuestControllerError guestControllerError) {
        this.keyErrorCategory = guestControllerError.getKeyErrorCategory();
        this.status = 400;
        this.keyErrorCode = guestControllerError.getKeyErrorCode();
        this.errorDetails = guestControllerError.getErrors();
    }

    @DIDInternalElement
    public DIDSessionManagerUnrecoverableFailure(String keyErrorCategory, String keyErrorCode) {
        this.keyErrorCategory = keyErrorCategory;
        this.keyErrorCode = keyErrorCode;
        // Without details, getDiagnostics returns an empty string and getFailureInformation leaves
        // out the "error" key.
        this.errorDetails = null;
    }

    @Override
    @DIDInternalElement
    public boolean isForcedLogout() {
        return true;
    }

    @Override
    @DIDInternalElement
    public String getDiagnostics() {
        // Evaluates to the details' toString(), or to "" when there are no details, so it never
        // returns null.
        return String.format("%s", (errorDetails != null) ? errorDetails.toString() : "") ;
    }

    @Override
    @DIDInternalElement
    public JSONObject getFailureInformation() {
        JSONObject failureInformation = new JSONObject();
        try {
            failureInformation.put("status", status);
            // With org.json, putting a null value removes the key. So a null category or code is
            // left out of the object rather than stored as null.
            failureInformation.put("keyErrorCategory", keyErrorCategory);
            failureInformation.put("keyErrorCode", keyErrorCode);
            if (errorDetails != null) {
                failureInformation.put("error", errorDetails);
            }
        } catch (JSONException e) {
            Log.e(DIDSessionManagerUnrecoverableFailure.class.getSimpleName(), "Something went wrong creating failure information");
        }
        return failureInformation;
    }

    @Override
    @DIDInternalElement
    public String getLocalizedMessage() {
        // The message is keyed by the error code, unlike the recoverable failure, which uses the
        // category.
        return DIDErrorStrings.getString(keyErrorCode);
    }
}
