/*
 * Chooses how the guest is loaded at start. A null or empty SSO namespace yields the plain
 * strategy; any other value yields the SSO strategy wrapping the plain one, which runs the plain
 * load first and then checks stored account data.
 */
package com.evtetec.id.android.localdata;

import android.content.Context;

import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
public class DIDGuestDataInitializationStrategyFactory {
    
    @DIDInternalElement
    public static DIDGuestDataInitializationStrategy getInitializationStrategy(Context context, String ssoNamespace) {
        DIDGuestDataInitializationStrategy initializationStrategy;
        if (DIDUtils.isNullOrEmpty(ssoNamespace)) {
            initializationStrategy = DIDDefaultGuestDataInitializationStrategy.getInstance();
        }
        else {
            // The namespace value is not passed on; only whether it is present decides the branch.
            initializationStrategy = DIDSSOGuestDataInitializationStrategy.getInstance(context, DIDDefaultGuestDataInitializationStrategy.getInstance());
        }
        return initializationStrategy;
    }
}
