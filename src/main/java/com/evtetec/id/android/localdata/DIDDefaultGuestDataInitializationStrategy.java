/*
 * Loads the guest record that a DIDGuestDataStorageStrategy has persisted into the shared DIDGuest
 * object.
 */
package com.evtetec.id.android.localdata;

import android.util.Log;

import com.evtetec.id.android.DIDGuest;
import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
class DIDDefaultGuestDataInitializationStrategy implements DIDGuestDataInitializationStrategy {

    private static final String TAG = DIDDefaultGuestDataInitializationStrategy.class.getSimpleName();

    private static DIDDefaultGuestDataInitializationStrategy instance = null;

    private DIDDefaultGuestDataInitializationStrategy() {}
    
    @DIDInternalElement
    public static DIDDefaultGuestDataInitializationStrategy getInstance() {
        return (instance == null ? new DIDDefaultGuestDataInitializationStrategy() : instance); 
    }
    
    @Override
    @DIDInternalElement
    public void loadGuest(DIDGuestDataStorageStrategy guestDataStorageStrategy) {
        try {
            // With the default storage, getGuestData returns null when nothing is stored or the
            // stored text is not valid JSON, and that null goes straight to update.
            DIDGuest.getInstance().update(guestDataStorageStrategy.getGuestData());
        }
        catch (DIDGuest.GuestException e) {
            // A GuestException is only logged at debug level, so loadGuest never throws to its
            // caller.
            Log.d(TAG, String.format("Could not initialize DIDGuest singleton with shared preferences data.\n%s", e.toString()));
        }
    }
}
