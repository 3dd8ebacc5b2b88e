package com.evtetec.id.android.improvedguestcontroller;

import com.evtetec.id.android.processor.DIDInternalElement;
import com.android.volley.VolleyError;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * A class representing error responses from Guest Controller.
 * This class tries to give users a little insight into Guest Controller error responses without
 * giving them too much enough data that they will be forced to separate service and code bindings.
 *
 */
@DIDInternalElement
public class ImprovedGuestControllerError {
    private static final List<String> KEY_CATEGORIES_INDICATING_SUCCESS_FALSE = Arrays.asList(
            "GC_CODE_OR_CONFIG_ERROR",
            "SYSTEM_UNAVAILABLE",
            "UNKNOWN_ERROR",
            "SERVICE_UNAVAILABLE"
    );

    // The set of error codes returned by Guest Controller that are NOT critical.
    private static final List<String> NON_CRITICAL_GUEST_CONTROLLER_ERRORS = Arrays.asList(
            "AUTHORIZATION_UNEXPECTED_ERROR",
            "AUTHORIZATION_INVALID_REFRESH_TOKEN",
            "S2_COOKIE_GENERATION_ERROR"
    );

    private GuestControllerErrors errors;
    private JSONObject backingJSON;

    @DIDInternalElement
    public ImprovedGuestControllerError(JSONObject rawGCResponse) {
        // error may be absent, leaving backingJSON null; GuestControllerErrors still builds an
        // empty list.
        backingJSON = rawGCResponse.optJSONObject("error");
        errors = new GuestControllerErrors(backingJSON);
    }

    @DIDInternalElement
    public ImprovedGuestControllerError(VolleyError volleyError) {
        // A null networkResponse is tolerated since the silent parser returns an empty object.
        this(DIDNetworkResponseUtils.getJSONObjectFromResponseSilently(volleyError.networkResponse));
    }

    @DIDInternalElement
    public GuestControllerErrors getErrors() {
        return errors;
    }

    @DIDInternalElement
    public String getKeyErrorCode() {
        String keyCategory = getKeyErrorCategory();

        String keyCode;
        // Returns "N/A" when no key category is set or no entry matches it, so the result is never
        // null.
        if (keyCategory == null) {
            keyCode = "N/A";
        } else if (errors == null) keyCode = "N/A";
        else if (errors.getFirstErrorMatchingCategory(keyCategory) == null) keyCode = "N/A";
        else keyCode = errors.getFirstErrorMatchingCategory(keyCategory).optString("code");

        return keyCode;
    }

    @DIDInternalElement
    public String getKeyErrorCategory() {
        // null backingJSON yields "", but a missing keyCategory yields null; callers see both.
        return backingJSON != null ? backingJSON.optString("keyCategory", null) : "";
    }

    @DIDInternalElement
    public String getFormattedErrors() {
        return errors.getFormattedErrors();
    }

    @DIDInternalElement
    public boolean isSuccess() {
        // Matched case-sensitively against upper-case names, unlike the older response class.
        return !KEY_CATEGORIES_INDICATING_SUCCESS_FALSE.contains(getKeyErrorCategory());
    }

    protected boolean hasData() {
        return backingJSON != null && backingJSON.length() != 0;
    }

    /**
     * A critical error is any error that prevents the user from performing any further action or
     * prevents the user from having a relatively normal Disney ID experience. By default, any error
     * returned by Guest Controller is considered critical and the exceptions to that are
     * listed in {@link #NON_CRITICAL_GUEST_CONTROLLER_ERRORS}.
     *
     * @return true if the error is a critical error, false otherwise.
     */
    @DIDInternalElement
    public boolean isCriticalError() {
        // An "N/A" code counts as critical, so a response without errors still reports true.
        return !NON_CRITICAL_GUEST_CONTROLLER_ERRORS.contains(getKeyErrorCode());
    }
}
