package com.evtetec.id.android.localdata;

/**
 * Restores the guest into DIDGuest when a session starts, from the given storage.
 */
public interface DIDGuestDataInitializationStrategy {

    /**
     * The storage is a parameter, so one strategy can restore the guest from any storage.
     */
    void loadGuest(DIDGuestDataStorageStrategy guestDataStorageStrategy);
}
