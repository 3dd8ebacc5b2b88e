/*
 * Creates external provider instances by reflection from a request code or a namespace. Only the
 * Facebook and Google login codes map to class names. Because the classes are loaded by name, a
 * provider whose class cannot be found or instantiated is simply unavailable: the failure is
 * logged and null is returned, and DIDExternalUtils relies on that null to leave the provider out.
 */
package com.evtetec.id.android.external;

import android.util.Log;

import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.constants.DIDRequestCode;
import com.evtetec.id.android.processor.DIDInternalElement;

/**
 * <h1>DID External Factory class</h1>
 * This is the Factory class used to create DIDExternal instances.
 */
@DIDInternalElement
@SuppressWarnings("unchecked")
public final class DIDExternalFactory {

    private static final String TAG = DIDExternalFactory.class.getSimpleName();

    private static final String FACEBOOK_EXTERNAL = "com.evtetec.id.android.facebook.DIDFacebookExternal";
    private static final String GOOGLE_PLUS_EXTERNAL = "com.evtetec.id.android.googleplus.DIDGooglePlusExternal";

    private DIDExternalFactory() {
        super();
    }

    /**
     * Returns null in three cases: the ID is unsupported, the class is not found, or newInstance
     * fails, for example when there is no accessible no-argument constructor. For example, 0x300
     * resolves to the Facebook class name, and if that class is absent from the classpath the
     * ClassNotFoundException is logged and null is returned.
     */
    @DIDInternalElement
    public static DIDExternal createExternal(int externalId) {
        String nameOfClass = getNameOfClass(externalId);
        DIDExternal externalProvider = null;
        if (nameOfClass == null) {
            Log.e(DIDLogger.tag(TAG), "External ID not supported [External ID: " + externalId + "]");
        } else {
            try {
                Class<DIDExternal> externalClass = (Class<DIDExternal>) Class.forName(nameOfClass);
                try {
                    externalProvider = externalClass.newInstance();
                } catch (Exception e) {
                    DIDLogger.logException(TAG, e);
                }
            } catch (ClassNotFoundException e) {
                DIDLogger.logException(TAG, e);
            }
        }
        return externalProvider;
    }

    /**
     * A null or unknown namespace gives request code 0, which getNameOfClass rejects, so this logs
     * an error and returns null.
     */
    protected static DIDExternal createExternal(String namespace) {
        int externalId = DIDExternalUtils.getRequestCode(namespace);
        DIDExternal externalProvider = createExternal(externalId);
        return externalProvider;
    }

    /**
     * Retrieve the name of the class that should be used based on the external ID.
     *
     * @param externalId external provider id
     * @return the class name, or null if the external ID is not supported
     */
    private static String getNameOfClass(int externalId) {
        String result = null;
        switch (externalId) {
            case DIDRequestCode.REQUEST_FACEBOOK_LOGIN:
                // Facebook
                result = FACEBOOK_EXTERNAL;
                break;
            case DIDRequestCode.REQUEST_GOOGLE_LOGIN:
                // Google Plus
                result = GOOGLE_PLUS_EXTERNAL;
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Accepts the same two codes that getNameOfClass maps, so the two must change together.
     */
    @DIDInternalElement
    public static boolean isExternal(int requestCode) {
        return requestCode == DIDRequestCode.REQUEST_FACEBOOK_LOGIN || requestCode == DIDRequestCode.REQUEST_GOOGLE_LOGIN;
    }
}
