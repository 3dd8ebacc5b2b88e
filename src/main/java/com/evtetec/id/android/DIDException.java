package com.evtetec.id.android;

/**
 * Unchecked error of the SDK, handed to DIDSessionDelegate callbacks. The int form carries a result
 * code: 7 for no network, or one of the WebViewClient ERROR_* codes (-1 to -15) when the lightbox
 * page could not be loaded, -6 when it could not be fetched.
 */
public class DIDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DIDException() {
        super();
    }

    public DIDException(String message) {
        super(message);
    }

    public DIDException(int code) {
        // Only the text from getResultCodeStr is kept, as the message; no field holds the code.
        super(DIDWebUtils.getResultCodeStr(code));
    }
}
