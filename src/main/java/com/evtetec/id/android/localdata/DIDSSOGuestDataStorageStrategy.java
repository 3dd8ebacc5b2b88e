/*
 * Wraps another guest-data storage strategy and adds SSO persistence whenever guest data carrying
 * a token is saved. In that case it writes the refresh token, SWID, SSO namespace, expiry and app
 * package name to the account-based SSO storage, and sets a login flag in the "did_sso_data"
 * preferences. Reads and plain clears pass straight to the wrapped strategy. Only
 * clearDataAndLogout and removeAccountCache also purge the SSO account and empty that preferences
 * file. In both save paths the SSO write happens before the wrapped strategy is called. The same
 * preferences file holds the request flag used by DIDSSOLoginManager, so emptying it here resets
 * that flag too.
 */
package com.evtetec.id.android.localdata;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtetec.id.android.DIDGuest;
import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.DIDToken;
import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.localdata.sso.DIDAccountManagerBasedSSOStorage;
import com.evtetec.id.android.localdata.sso.DIDSSOProperties;
import com.evtetec.id.android.localdata.sso.DIDSSOStorage;
import com.evtetec.id.android.processor.DIDInternalElement;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class wraps a {@link DIDGuestDataStorageStrategy} to add SSO functionality around guest data persistence.  Specifically, it enables the SSO persistence around
 * a user profile and valid tokens we need to persist to allow SSO login.  It will also allow a logout method that call logout on account cache.
 */

@DIDInternalElement
class DIDSSOGuestDataStorageStrategy implements DIDGuestDataStorageStrategy {
    private static final String TAG = DIDSSOGuestDataStorageStrategy.class.getSimpleName();
    private static DIDSSOGuestDataStorageStrategy instance = null;
    /**
     * Account-based SSO store built in the constructor; it receives the token properties on save
     * and is purged on logout.
     */
    private DIDSSOStorage DIDSSOStorage;
    /**
     * Wrapped strategy that does the actual guest data persistence; every public method ends by
     * delegating to it.
     */
    private DIDGuestDataStorageStrategy defaultStrategy;
    /**
     * Handle to the "did_sso_data" preferences file, which DIDSSOLoginManager also opens by the
     * same name.
     */
    private final SharedPreferences mSharedPreferences;
    private Context mContext = null;

    @DIDInternalElement
    public static DIDSSOGuestDataStorageStrategy getInstance(Context context, DIDGuestDataStorageStrategy strategy) {
        // Returns the stored instance when one is set; otherwise it builds a new wrapper around
        // the given context and strategy.
        return (instance == null) ? new DIDSSOGuestDataStorageStrategy(context, strategy) : instance;
    }

    private DIDSSOGuestDataStorageStrategy(Context context, DIDGuestDataStorageStrategy strategy) {
        mContext = context;
        defaultStrategy = strategy;
        // Building this storage checks account permissions and resolves the account type from the
        // manifest, and it can throw DIDException, so a missing SSO service declaration fails this
        // constructor.
        DIDSSOStorage = new DIDAccountManagerBasedSSOStorage(context);
        mSharedPreferences = context.getSharedPreferences("did_sso_data", Context.MODE_PRIVATE);
    }

    @Override
    @DIDInternalElement
    public void setData(DIDLocalData sourceData) {

        // Scans the source data for the guest entry; the SSO steps run only when the dictionary
        // has content.
        JSONObject dictionary = sourceData.getData();
        if (!DIDUtils.isNullOrEmpty(dictionary)) {

            // Each key is handled on its own; an exception on one key is logged and the loop moves
            // on to the next.
            for (Iterator<String> iterator = dictionary.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                try {
                    // Only the key built from the client id carries guest JSON, stored as a string
                    // value.
                    if (key.equals(GUEST_DATA_KEY())) {
                        DIDGuest.getInstance().update(new JSONObject(dictionary.getString(key)));
                        // The merged guest JSON from the singleton, not the raw entry, is what
                        // gets checked for a token.
                        String guestData = DIDGuest.getInstance().getGuestJSON().toString();

                        /*
                         Set Refresh Token In Storage
                          */
                        setRefreshTokenData(guestData);
                        setSSOLoginFlag();
                    }
                } catch (Exception e) {
                    DIDLogger.logException(TAG, e);
                }
            }
        }

        // Runs whether or not the SSO steps succeeded, so local persistence does not depend on
        // SSO.
        defaultStrategy.setData(sourceData);
    }

    @Override
    @DIDInternalElement
    public DIDLocalData getData(DIDLocalData destData) {
        return defaultStrategy.getData(destData);
    }

    @Override
    @DIDInternalElement
    public void clearData(DIDLocalData data) {
        defaultStrategy.clearData(data);
    }

    @Override
    @DIDInternalElement
    public void clearSessionData() {
        defaultStrategy.clearSessionData();
    }

    @Override
    @DIDInternalElement
    public void setGuestData(String guestData) {

        // Empty guest data skips the SSO steps but is still handed to the wrapped strategy.
        if (!DIDUtils.isNullOrEmpty(guestData)) {
            /*
             Set Refresh Token In Storage
              */
            setRefreshTokenData(guestData);
            setSSOLoginFlag();

        }
        defaultStrategy.setGuestData(guestData);
    }

    @Override
    @DIDInternalElement
    public JSONObject getGuestData() {
        return defaultStrategy.getGuestData();
    }

    @Override
    @DIDInternalElement
    public void clearDataAndLogout() {
        // The SSO account and flags are removed before the wrapped strategy clears its data and
        // logs out.
        removeAccountCache();
        defaultStrategy.clearDataAndLogout();
    }

    @Override
    @DIDInternalElement
    public void removeAccountCache() {
        DIDSSOStorage.purge();
        clearSSOFlags();
    }

    private String GUEST_DATA_KEY() {
        // The key is the client id plus ".guest"; for example, a client id of "abc" gives
        // "abc.guest".
        return DIDSessionConfig.getClientId() + ".guest";
    }

    private void setRefreshTokenData(String guestData) {

        JSONObject guestDataJSONObject = null;
        try {
            // On a parse error the object stays null and goes on to the same check below.
            guestDataJSONObject = new JSONObject(guestData);
        } catch (JSONException e) {
            DIDLogger.logException(TAG, e);
        }

        // Stores a token only when the JSON has the token key and the guest singleton has a
        // profile with a non-empty username. The profile is read from the singleton, so the guest
        // must already be updated before this call.
        if (!DIDUtils.isNullOrEmpty(guestDataJSONObject) && DIDUtils.hasKey(guestDataJSONObject, DIDToken.TOKEN_KEY) &&
                DIDGuest.getInstance().hasProfile() && !DIDUtils.isNullOrEmpty(DIDGuest.getInstance().getProfile().getUsername())) {

            try {
                DIDToken token = new DIDToken(guestDataJSONObject.getJSONObject(DIDToken.TOKEN_KEY));

                DIDSSOProperties.SSOPropertiesBuilder ssoPropertiesBuilder = new DIDSSOProperties.SSOPropertiesBuilder();
                ssoPropertiesBuilder.refreshToken(token.getRefreshToken());
                ssoPropertiesBuilder.swid(token.getSWID());
                // The namespace comes from session config and the package name from this app's
                // context, which ties the stored account to this app.
                ssoPropertiesBuilder.ssoNamespace(DIDSessionConfig.getSSONamespace());
                ssoPropertiesBuilder.refreshTokenExpires(token.getRefreshTokenExpiration());
                ssoPropertiesBuilder.ssoAppPackageName(mContext.getPackageName());
                // The storage decides whether to create a new account or update an existing one.
                DIDSSOStorage.write(ssoPropertiesBuilder.build());

            } catch (JSONException e) {
                DIDLogger.logException(TAG, e);
            }
        }
    }

    private void setSSOLoginFlag() {

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("did_sso_login_flag", true);
        // apply writes asynchronously; the in-memory value is visible at once.
        editor.apply();
    }

    private void clearSSOFlags() {
        // Clear all SSO flags
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("did_sso_data", Context.MODE_PRIVATE);
        Map<String, ?> allEntries = sharedPreferences.getAll();
        // An empty file needs no edit.
        if (!allEntries.isEmpty()) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            for (String key : allEntries.keySet()) {

                editor.remove(key);
            }

            editor.apply();
        }
    }
}
