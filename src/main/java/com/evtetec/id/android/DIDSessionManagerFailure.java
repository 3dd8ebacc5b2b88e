package com.evtetec.id.android;

import com.evtetec.id.android.processor.DIDInternalElement;

import org.json.JSONObject;

/**
 * Unchecked failure raised by session handling; subclasses decide whether it forces a logout.
 */
@DIDInternalElement
public abstract class DIDSessionManagerFailure extends RuntimeException {

    /**
     * Indicates that the instance of this class should cause a "forced logout" from the account.
     * @return true if the failure should lead to a logout
     */
    protected abstract boolean isForcedLogout();

    /**
     * Optional diagnostics that can be appended to an error message.
     * @return a String to be appended to some other message
     */
    protected abstract String getDiagnostics();

    /**
     * Optional {@link JSONObject} with information related to the failure.
     * @return the JSONObject with information related to the failure.
     */
    protected abstract JSONObject getFailureInformation();

    /**
     * Redeclared abstract so every subclass must provide its own user-facing message.
     */
    @Override
    @DIDInternalElement
    public abstract String getLocalizedMessage();

}
