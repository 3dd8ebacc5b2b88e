package com.evtetec.id.android;

import android.util.Log;

/**
 * Log helpers of the SDK: one tag prefix, and exceptions logged with their stack trace.
 */
public final class DIDLogger {

    private static final String TAG_PREFIX = "DID.";

    private DIDLogger() {
    }

    public static String tag(String tag) {
        // Example: "DIDService" becomes "DID.DIDService".
        return TAG_PREFIX + tag;
    }

    public static void logException(String tag, Throwable e) {
        // String.valueOf logs "null" for an exception without a message.
        Log.e(tag(tag), String.valueOf(e.getMessage()), e);
    }
}
