/*
 * Holds the string codes a caller can compare against GuestControllerResponse.getKeyError(), which
 * returns the code of the first listed error whose category matches the key category, in the case
 * the server sent it.
 */
package com.evtetec.id.android.guestcontroller;

import android.support.annotation.VisibleForTesting;

import com.evtetec.id.android.processor.DIDInternalElement;

/**
 * Guest Controller Errors
 *
 * A set of String constants that can be used to parse values from {@link GuestControllerResponse#getKeyError()}
 */
@DIDInternalElement
public class GuestControllerErrorCode {

    /**
     * Only static constants live here, so no instance is needed; the constructor stays reachable
     * for tests.
     */
    @VisibleForTesting
    protected GuestControllerErrorCode() {}

    /**
     * Compare these exactly against getKeyError(); GuestControllerResponse.getErrorCodes()
     * lower-cases its output, so match that text ignoring case.
     */
    public static final String AUTHORIZATION_INVALID_OR_EXPIRED_TOKEN = "AUTHORIZATION_INVALID_OR_EXPIRED_TOKEN";
    public static final String AUTHORIZATION_INVALID_REFRESH_TOKEN = "AUTHORIZATION_INVALID_REFRESH_TOKEN";
    public static final String AUTHORIZATION_BLUE_COOKIE_INVALID = "AUTHORIZATION_BLUE_COOKIE_INVALID";
    public static final String AUTHORIZATION_UNEXPECTED_ERROR = "AUTHORIZATION_UNEXPECTED_ERROR";

    public static final String MISSING_VALUE = "MISSING_VALUE";
    public static final String SYSTEM_UNAVAILABLE = "SYSTEM_UNAVAILABLE";
    public static final String S2_COOKIE_GENERATION_ERROR = "S2_COOKIE_GENERATION_ERROR";

    public static final String PPU_LEGAL = "PPU_LEGAL";
    public static final String PPU_MARKETING = "PPU_MARKETING";
}
