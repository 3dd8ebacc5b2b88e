/*
 * Persists local key/value data and the guest record in a private SharedPreferences file, storing
 * each key under a common prefix. The guest record's key is built from the current client id, and
 * writing or clearing that key also calls DIDGuest.update so the in-memory guest follows storage.
 * Batch operations collect every change in one Editor and apply it once at the end.
 */
package com.evtetec.id.android.localdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.evtetec.id.android.DIDGuest;
import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.gintonic.annotation.DIDTrace;
import com.evtetec.id.android.processor.DIDInternalElement;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@DIDInternalElement
class DIDDefaultGuestDataStorageStrategy implements DIDGuestDataStorageStrategy {
    
    private static final String TAG = DIDDefaultGuestDataStorageStrategy.class.getSimpleName();

    /**
     * Prepended to each key written or read by key, so a caller key "token" is stored as
     * "did.session.token".
     */
    static final String PREF_PREFIX = "did.session.";

    private static DIDDefaultGuestDataStorageStrategy instance = null;

    private Context mContext;
    
    private final SharedPreferences mSharedPreferences;

    static final String DID_LOCAL_DATA_PREF = "did_local_data";

    private DIDDefaultGuestDataStorageStrategy(Context context) {
        this.mContext = context;
        // MODE_PRIVATE limits the file to this app's own process user.
        this.mSharedPreferences = context.getSharedPreferences(DID_LOCAL_DATA_PREF, Context.MODE_PRIVATE);
    }
    
    @DIDInternalElement
    public static DIDDefaultGuestDataStorageStrategy getInstance(Context context) {
        return (instance == null ? new DIDDefaultGuestDataStorageStrategy(context) : instance); 
    }

    @Override
    @DIDInternalElement
    @DIDTrace
    public void setData(DIDLocalData data) {
        Log.d(DIDLogger.tag(TAG), "setData() called.");
        // When DIDUtils.isNullOrEmpty reports the request empty, no editor is opened and nothing
        // is applied.
        JSONObject kvps = data.getData();
        if (!DIDUtils.isNullOrEmpty(kvps)) {
            Editor edit = mSharedPreferences.edit();
            for(Iterator<String> iter = kvps.keys(); iter.hasNext();) {
                String key = iter.next();
                try {
                    // The guest key is handled apart: its value is parsed as JSON and passed to
                    // DIDGuest.update, and what DIDGuest then serializes is stored rather than the
                    // raw input.
                    if (key.equals(GUEST_DATA_KEY())) {
                        try {
                            DIDGuest.getInstance().update(new JSONObject(kvps.getString(key)));
                            setGuestData(DIDGuest.getInstance().getGuestJSON().toString(), edit);
                        }
                        catch (DIDGuest.GuestException e) {
                            // If update fails, nothing is written for the guest key, but the other
                            // keys in the batch still are.
                            DIDLogger.logException(TAG, e);
                        }
                    }
                    else if (!kvps.isNull(key)) {
                        // A JSON null value takes the else branch and removes the stored key
                        // instead of storing it.
                        edit.putString(PREF_PREFIX + key, kvps.getString(key));
                    }
                    else {
                        edit.remove(PREF_PREFIX + key);
                    }
                }
                catch (JSONException e) {
                    // A JSON error on one key is logged and the loop continues, so the remaining
                    // keys are still written.
                    DIDLogger.logException(TAG, e);
                }
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            edit.apply();
        }
    }

    /**
     * Fills each requested key from storage; a key with nothing stored reads as "", which
     * DIDLocalData.setData ignores, so that key keeps the value it had in the request.
     */
    @Override
    @DIDInternalElement
    public DIDLocalData getData(DIDLocalData data) {
        Log.d(DIDLogger.tag(TAG), "getData() called.");
        JSONObject kvps = data.getData();
        if (!DIDUtils.isNullOrEmpty(kvps)) {
           for(Iterator<String> iter = kvps.keys(); iter.hasNext();) {
               String key = iter.next();
                data.setData(key, mSharedPreferences.getString(PREF_PREFIX + key, ""));
            }
        }
        return data;
    }

    /**
     * Removes each named key; when the guest key is among them, DIDGuest is also reset with
     * update(null).
     */
    @Override
    @DIDInternalElement
    public void clearData(DIDLocalData data) {
        Log.d(DIDLogger.tag(TAG), "clearData() called.");
        JSONObject kvps = data.getData();
        if (!DIDUtils.isNullOrEmpty(kvps)) {
            Editor edit = mSharedPreferences.edit();
            for(Iterator<String> iter = kvps.keys(); iter.hasNext();) {
                String key = iter.next();
                edit.remove(PREF_PREFIX + key);
                if (key.equals(GUEST_DATA_KEY())) {
                    try {
                        DIDGuest.getInstance().update(null);
                    }
                    catch (DIDGuest.GuestException e) {
                        DIDLogger.logException(TAG, e);
                    }
                }
            }
            edit.apply();
        }
    }

    /**
     * The key depends on the current client id, so client id "abc" gives "abc.guest", stored as
     * "did.session.abc.guest"; guest data saved under another client id is not found here.
     */
    private String GUEST_DATA_KEY() {
        return DIDSessionConfig.getClientId() + ".guest";
    }

    /**
     * Removes every entry in the file, prefixed or not, and resets DIDGuest only when the file
     * held at least one entry.
     */
    @Override
    @DIDInternalElement
    public void clearSessionData() {
        Map<String, ?> prefs = mSharedPreferences.getAll();
        if (!prefs.isEmpty()) {
            Editor edit = mSharedPreferences.edit();
            for (String key : prefs.keySet()) {
                edit.remove(key);
            }
            edit.apply();
            try {
                DIDGuest.getInstance().update(null);
            }
            catch (DIDGuest.GuestException e) {
                DIDLogger.logException(TAG, e);
            }
        }
    }

    /**
     * Single-write form that opens and applies its own editor around the shared helper.
     */
    @Override
    @DIDInternalElement
    @DIDTrace
    public void setGuestData(String guestDataJSON) {
        Editor edit = mSharedPreferences.edit();
        setGuestData(guestDataJSON, edit);
        edit.apply();
    }

    /**
     * Shared by setData's batch and the public setGuestData; a null or empty string deletes the
     * guest entry instead of storing it.
     */
    private void setGuestData(String guestDataJSON, Editor edit) {
        if (!DIDUtils.isNullOrEmpty(guestDataJSON)) {
            edit.putString(PREF_PREFIX + GUEST_DATA_KEY(), guestDataJSON);
        }
        else {
            edit.remove(PREF_PREFIX + GUEST_DATA_KEY());
        }
    }

    /**
     * Returns null when no guest is stored or the stored text is not valid JSON; the parse error
     * is only logged.
     */
    @Override
    @DIDInternalElement
    public JSONObject getGuestData() {
        JSONObject result = null;
        String guestData = mSharedPreferences.getString(PREF_PREFIX + GUEST_DATA_KEY(), null);
        if (!DIDUtils.isNullOrEmpty(guestData)) {
            try {
                result = new JSONObject(guestData);
            }
            catch (JSONException e) {
                DIDLogger.logException(TAG, e);
            }
        }
        return result;
    }

    /**
     * Delegates to clearSessionData.
     */
    @Override
    @DIDInternalElement
    public void clearDataAndLogout() {
        clearSessionData();
    }

    /**
     * Does nothing in this strategy.
     */
    @Override
    @DIDInternalElement
    public void removeAccountCache() {

    }
}
