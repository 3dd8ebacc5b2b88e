/*
 * Holds string constants for single sign-on storage: a store name and the keys for refresh token,
 * expiry, namespace, swid, app package name and two login flags.
 */
package com.evtetec.id.android.localdata.sso;

/**
 * Constants related to single sign-on storage.
 */
public interface DIDSSOStorageConstants {
    String DID_SSO_DATA_PREF = "did_sso_data";

    /**
     * These keys are prefixed with the interface's fully qualified name, so they are unlikely to
     * clash with other keys in a shared store.
     */
    String REFRESH_TOKEN = "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.REFRESH_TOKEN";
    String REFRESH_EXPIRES = "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.REFRESH_EXPIRES";
    String SSO_NAMESPACE = "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.SSO_NAMESPACE";
    String SWID = "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.SWID";

    String SSO_APP_PACKAGE_NAME = "com.evtetec.id.android.localdata.sso.DIDSSOStorageConstants.SSO_APP_PACKAGE_NAME";
    /**
     * Unlike the keys above, these two flag keys are short, unprefixed names.
     */
    String SSO_LOGIN_REQUEST_KEY = "did_sso_request_flag";
    String SSO_LOGIN_FLAG_KEY = "did_sso_login_flag";
}
