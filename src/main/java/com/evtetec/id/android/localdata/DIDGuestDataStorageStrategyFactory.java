/*
 * Picks the storage for guest and local data: the default SharedPreferences store when the SSO
 * namespace is null or empty, otherwise an SSO store built around that same default store.
 */
package com.evtetec.id.android.localdata;

import android.content.Context;

import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
public class DIDGuestDataStorageStrategyFactory {

    @DIDInternalElement
    public static DIDGuestDataStorageStrategy getGuestDataStorageStrategy(Context context, String ssoNameSpace) {
        DIDGuestDataStorageStrategy storageStrategy;
        if (DIDUtils.isNullOrEmpty(ssoNameSpace)) {
            storageStrategy = DIDDefaultGuestDataStorageStrategy.getInstance(context);
        }
        else {
            // As with the initialization factory, the namespace only selects the branch and is not
            // passed along.
            storageStrategy = DIDSSOGuestDataStorageStrategy.getInstance(context,
                    DIDDefaultGuestDataStorageStrategy.getInstance(context));
        }
        return storageStrategy;
    }
}
