package com.evtetec.id.android.guestcontroller;

import com.evtetec.id.android.processor.DIDInternalElement;
import com.android.volley.VolleyError;

/**
 * Extends VolleyError to include a parsed GuestControllerResponse.
 * For all built-in VolleyErrors (ServerError, ParseError, TimeoutError, etc.) the
 * response data is not instantiated.
 * For GuestControllerErrors the response is parsed into a usable object which is
 * simple enough to use in prototyping, but does not leave the same amount of control
 * over the body of the message. For that, use the network response data itself.
 * @see com.evtetec.id.android.guestcontroller.GuestControllerResponse
 */
@DIDInternalElement
public class GuestControllerError extends VolleyError {

    /**
     * Stays null unless setResponse is called; GuestControllerRequest sets it only when the error
     * body parsed as JSON.
     */
    private GuestControllerResponse guestControllerResponse;

    protected GuestControllerError(String message, Throwable cause) {
        super(message, cause);
    }

    protected GuestControllerError(String message) {
        super(message);
    }

    /**
     * Returns null for errors built without a parsed body, so callers must check before use.
     */
    @DIDInternalElement
    public GuestControllerResponse getResponse() {
        return guestControllerResponse;
    }

    /**
     * Protected so only this package, which built the error, attaches the parsed body.
     */
    protected void setResponse(GuestControllerResponse guestControllerResponse) {
        this.guestControllerResponse = guestControllerResponse;
    }
}
