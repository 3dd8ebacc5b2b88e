package com.evtetec.id.android.localdata;

import org.json.JSONObject;

/**
 * Contract for persisting local key/value data and the guest JSON record, and for clearing a given
 * set of keys or all session data.
 */
public interface DIDGuestDataStorageStrategy {

    void setData(DIDLocalData data);

    DIDLocalData getData(DIDLocalData data);

    void clearData(DIDLocalData data);

    void setGuestData(String guestDataJSON);

    JSONObject getGuestData();

    void clearSessionData();

    void clearDataAndLogout();

    void removeAccountCache();
}
