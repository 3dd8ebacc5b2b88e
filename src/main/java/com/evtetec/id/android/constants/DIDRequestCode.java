/*
 * Declares integer request codes passed with activity requests and checked against returned
 * results. Only REQUEST_FACEBOOK_LOGIN and REQUEST_GOOGLE_LOGIN are tied to providers:
 * DIDExternalFactory maps them to class names and DIDExternalUtils maps namespaces to them.
 */
package com.evtetec.id.android.constants;

public interface DIDRequestCode {

    /**
     * This may be used to indicate there was no request code.
     */
    public static final int REQUEST_CODE_NO_OP = -1;

    /**
     * Interface fields are implicitly public, static and final, so this constant is as visible as
     * the ones declared public.
     */
    static final int REQUEST_CODE_RESOLVE_ERR = 9000;

    public static final int REQUEST_REFRESH_GUEST_DATA = 0x201;
    public static final int REQUEST_LOGIN = 0x100;
    public static final int REQUEST_REAUTH = 0x101;
    public static final int REQUEST_UPDATE_PROFILE = 0x102;
    public static final int REQUEST_CREATE_PROFILE = 0x103;
    public static final int REQUEST_FORGOT_USERNAME = 0x104;
    public static final int REQUEST_FORGOT_PASSWORD = 0x105;
    public static final int REQUEST_UPDATE_DISPLAYNAME = 0x106;
    public static final int REQUEST_NEW_PROSPECT = 0x107;
    public static final int REQUEST_SOCIAL_REGISTRATION = 0x108;
    public static final int REQUEST_ACTIVITY_PERMISSION = 0x109;

    public static final int REQUEST_PPU = 0x204;
    public static final int REQUEST_LOW_TRUST = 0x205;
    public static final int REQUEST_SSO_LOGIN = 0x206;
    public static final int REQUEST_PPU_SSO_LOGIN = 0x207;

    /**
     * DIDExternalFactory.isExternal and getNameOfClass match exactly these two values (0x300 and
     * 0x301); any other code yields no provider.
     */
    public static final int REQUEST_FACEBOOK_LOGIN = 0x300;
    public static final int REQUEST_GOOGLE_LOGIN = 0x301;
}
