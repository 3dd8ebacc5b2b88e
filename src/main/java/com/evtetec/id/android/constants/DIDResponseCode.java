/*
 * Declares activity result codes, each an offset from RESULT_CANCELED, which is 0.
 */
package com.evtetec.id.android.constants;

public interface DIDResponseCode {

    /**
     * Standard activity result: operation canceled.
     */
    public final static int RESULT_CANCELED = 0;

    /**
     * Since RESULT_CANCELED is 0, these evaluate to their offsets: RESULT_LOGGED_IN is 3,
     * RESULT_PROFILE_CREATE is 16 and RESULT_LOG_OUT_HANDLED is 34.
     */
    public static final int RESULT_LOGGED_IN = RESULT_CANCELED + 3;
    public final static int RESULT_PROFILE_CREATE = RESULT_CANCELED + 16;
    public final static int RESULT_PROFILE_UPDATE = RESULT_CANCELED + 17;
    public final static int RESULT_LOW_TRUST = RESULT_CANCELED + 20;
    public final static int RESULT_OPT_IN = RESULT_CANCELED + 21;
    public final static int RESULT_REAUTH = RESULT_CANCELED + 22;
    public final static int RESULT_REFRESH = RESULT_CANCELED + 23;
    public final static int RESULT_REFRESH_GUEST_DATA_SUCCESS = RESULT_CANCELED + 24;
    public final static int RESULT_REFRESH_GUEST_DATA_FAILURE = RESULT_CANCELED + 25;
    public static final int RESULT_LOG_OUT_HANDLED = RESULT_CANCELED + 34;
}
