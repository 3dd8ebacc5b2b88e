/*
 * Bridges provider namespaces and request codes, and reports which providers can be used on this
 * device. It asks DIDExternalFactory for each provider, gives it the context, and keeps the
 * namespace of each one whose isAvailable returns true. That list is then joined into a
 * socialLoginSupported query parameter.
 */
package com.evtetec.id.android.external;

import android.content.Context;
import android.text.TextUtils;

import com.evtetec.id.android.constants.DIDRequestCode;
import com.evtetec.id.android.processor.DIDInternalElement;

import java.util.ArrayList;
import java.util.List;

@DIDInternalElement
public class DIDExternalUtils {

    public final static String EXTERNAL_LOGIN_SUPPORTED_PARAM = "socialLoginSupported";
    static final String GOOGLE_PLUS_NAMESPACE = "AM-GOOGLE";
    static final String FACEBOOK_NAMESPACE = "AM-FACEBOOK";
    
    /**
     * Google is checked before Facebook, which fixes their order in the list. A provider that
     * cannot be created is skipped. When none is available, the result is null rather than an
     * empty list.
     */
    protected static List<String> getSupportedExternals(Context context) {
        List<String> supportedNamespaces = new ArrayList<String>();
        DIDExternal mDIDExternal = DIDExternalFactory.createExternal(DIDRequestCode.REQUEST_GOOGLE_LOGIN);
        if (mDIDExternal != null) {
            mDIDExternal.setContext(context);
            if (mDIDExternal.isAvailable()) {
                supportedNamespaces.add(mDIDExternal.getNamespace());
            }
        } 

        mDIDExternal = DIDExternalFactory.createExternal(DIDRequestCode.REQUEST_FACEBOOK_LOGIN);
        if (mDIDExternal != null) {
            mDIDExternal.setContext(context);
            if (mDIDExternal.isAvailable()) {
                supportedNamespaces.add(mDIDExternal.getNamespace());
            }
        }

        if (supportedNamespaces.size() <= 0) {
            supportedNamespaces = null;
        }

        return supportedNamespaces;
    }

    /**
     * The match ignores case, so "am-facebook" gives REQUEST_FACEBOOK_LOGIN (0x300). A null or
     * unmatched namespace gives 0, which matches no request code.
     */
    @DIDInternalElement
    public static int getRequestCode(String namespace) {
    	int requestCode = 0;
    	if (namespace != null) {
        	if (namespace.equalsIgnoreCase(getGooglePlusNamespace())) {
        		requestCode = DIDRequestCode.REQUEST_GOOGLE_LOGIN;
        	} else if (namespace.equalsIgnoreCase(getFacebookNamespace())) {
        		requestCode = DIDRequestCode.REQUEST_FACEBOOK_LOGIN;
        	}
    	}
    	return requestCode;
    }
    
    protected static String getGooglePlusNamespace() {
    	return GOOGLE_PLUS_NAMESPACE;
    }

    protected static String getFacebookNamespace() {
    	return FACEBOOK_NAMESPACE;
    }
    
    /**
     * Suppose both providers are available and report "AM-GOOGLE" and "AM-FACEBOOK" from
     * getNamespace. The query is then "socialLoginSupported=AM-GOOGLE,AM-FACEBOOK". When none are
     * available, it is "socialLoginSupported=" with an empty value.
     */
    @DIDInternalElement
    public static String getSupportedExternalsQuery(Context context) {
        String query;
        List<String> supportedExternals = DIDExternalUtils.getSupportedExternals(context);

        if (supportedExternals != null) {
            query = EXTERNAL_LOGIN_SUPPORTED_PARAM + "=" + TextUtils.join(",", supportedExternals);
        } else {
            query = EXTERNAL_LOGIN_SUPPORTED_PARAM + "=";
        }
        return query;
    }
}
