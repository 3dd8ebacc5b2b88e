package com.evtetec.id.android.localdata;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtetec.id.android.DIDGuest;
import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.localdata.sso.DIDAccountManagerBasedSSOStorage;
import com.evtetec.id.android.localdata.sso.DIDSSOLoginManager;
import com.evtetec.id.android.localdata.sso.DIDSSOLoginManagerDelegate;
import com.evtetec.id.android.localdata.sso.DIDSSOProperties;
import com.evtetec.id.android.localdata.sso.DIDSSOStorage;
import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
class DIDSSOGuestDataInitializationStrategy implements DIDGuestDataInitializationStrategy {

    private static DIDSSOGuestDataInitializationStrategy instance = null;
    private DIDSSOStorage DIDSSOStorage;
    private DIDSSOLoginManagerDelegate didSSOLoginManagerDelegate;
    private DIDGuestDataInitializationStrategy defaultStrategy;
    private Context mContext;

    private DIDSSOGuestDataInitializationStrategy(Context context, DIDGuestDataInitializationStrategy defaultStrategy) {
        this.defaultStrategy = defaultStrategy;
        this.DIDSSOStorage = new DIDAccountManagerBasedSSOStorage(context);
        mContext = context;
        didSSOLoginManagerDelegate = new DIDSSOLoginManager(mContext);
    }

    @DIDInternalElement
    public static DIDSSOGuestDataInitializationStrategy getInstance(Context context, DIDGuestDataInitializationStrategy defaultStrategy) {
        // The instance field is never assigned, so every call builds a new storage and login
        // manager.
        return (instance == null ? new DIDSSOGuestDataInitializationStrategy(context, defaultStrategy) : instance);
    }

    @Override
    @DIDInternalElement
    public void loadGuest(DIDGuestDataStorageStrategy guestDataStorageStrategy) {

        // The stored guest is restored first, because the checks below read DIDGuest's login state
        // and SWID.
        defaultStrategy.loadGuest(guestDataStorageStrategy);

        DIDSSOProperties accountData = DIDSSOStorage.retrieve();

        if (accountData != null) {
            //account data available for sso
            if (DIDGuest.getInstance().isLoggedIn()) {
                // guest already logged in, check user is same or different
                // comparing the swid with sso, and swid loaded in session
                if (!DIDGuest.getInstance().getToken().getSWID().equalsIgnoreCase(accountData.getSwid())) {
                    //swid not matched, logging out current user
                    guestDataStorageStrategy.clearSessionData();
                    // comparing the refresh token expiration time
                    if (isRefreshDataExpired(accountData.getRefreshTokenExpires())) {
                        didSSOLoginManagerDelegate.ssoLogout();
                    } else {
                        //refresh token still valid, logging in with accountData available with account manager
                        didSSOLoginManagerDelegate.ssoLogin(accountData);
                    }
                }
            } else {
                //user is not logged in automatically login with account data
                didSSOLoginManagerDelegate.ssoLogin(accountData);
            }
        } else {
            //account data not available
            if (DIDGuest.getInstance().isLoggedIn()) {
                //user manualy logged in and put the guest data in pref
                if (!isSSOLoggedIn()) {
                    // Without SSO account data, a manual login gets its guest written back to
                    // preferences.
                    guestDataStorageStrategy.setGuestData(DIDGuest.getInstance().getGuestJSON().toString());
                } else {
                    //user manual login create error so SSO logout
                    didSSOLoginManagerDelegate.ssoLogout();
                }
            }
        }
    }

    private boolean isRefreshDataExpired(String refreshTokenExpires){
        long refreshTokenExpirationTime = DIDUtils.toUnixTime(refreshTokenExpires);
        long currentTimeStamp = System.currentTimeMillis();
        // Anything past expiry counts as expired. For example, 500 ms before expiry gives 0 after
        // integer division, which is not expired, while 1500 ms after expiry gives -1, which is
        // expired.
        return ((refreshTokenExpirationTime - currentTimeStamp) / 1000) < 0;
    }

    private boolean isSSOLoggedIn() {
        // Reads a separate preferences file from the guest data store; the flag is false when it
        // was never set.
        SharedPreferences ssoPreferences = mContext.getSharedPreferences("did_sso_data", Context.MODE_PRIVATE);
        return ssoPreferences.getBoolean("did_sso_login_flag", false);
    }
}
