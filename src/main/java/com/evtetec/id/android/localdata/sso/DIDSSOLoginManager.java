/*
 * Drives SSO login and logout for the session. ssoLogin starts a refresh-token login through
 * DIDSessionManager, and the success, welcome and failure callbacks complete it. A
 * "did_sso_request_flag" boolean in the "did_sso_data" preferences blocks overlapping logins. The
 * flag is set before the login call. It is cleared by onFailureSSOLogin, by
 * sendSuccessfulSSOLoginResponse (also reached through showWelcomeMessage), or by the first
 * construction in a process. Results reach the session delegate as DIDResponse objects.
 */
package com.evtetec.id.android.localdata.sso;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtetec.id.android.DIDGuest;
import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.DIDRequest;
import com.evtetec.id.android.DIDResponse;
import com.evtetec.id.android.DIDSessionDelegateManager;
import com.evtetec.id.android.DIDSessionManager;
import com.evtetec.id.android.DIDStateManager;
import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.activities.DIDLightBoxInteractionLifecycle;
import com.evtetec.id.android.localdata.DIDGuestDataStorageStrategy;
import com.evtetec.id.android.processor.DIDInternalElement;

import org.json.JSONObject;

@DIDInternalElement
public class DIDSSOLoginManager implements DIDSSOLoginManagerDelegate {

    private static final String TAG = DIDSSOLoginManager.class.getSimpleName();
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    /**
     * Static, so the reset runs once per process rather than once per instance. The class lock
     * stops two concurrent constructors from both resetting.
     */
    private static boolean sStaleRequestFlagCleared = false;

    @DIDInternalElement
    public DIDSSOLoginManager(Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences("did_sso_data", Context.MODE_PRIVATE);
        synchronized (DIDSSOLoginManager.class) {
            // A flag left by an earlier process has no pending login behind it.
            if (!sStaleRequestFlagCleared) {
                sStaleRequestFlagCleared = true;
                setSSOLoginRequest(false);
            }
        }
    }

    @Override
    @DIDInternalElement
    public void onSuccessfulSSOLogin(DIDGuestDataStorageStrategy DIDGuestDataStorageStrategy, JSONObject jsonObject) {

        try {
            // The guest is marked low trust before the SSO response is merged in.
            DIDGuest.getInstance().setLowTrust(true);
            DIDGuest.getInstance().update(jsonObject);

        } catch (DIDGuest.GuestException e) {
            DIDLogger.logException(TAG, e);
        }

        // Runs even if the update threw, storing whatever the guest singleton then holds, and then
        // asks the lightbox to resynchronize.
        DIDGuestDataStorageStrategy.setGuestData(DIDGuest.getInstance().getGuestJSON().toString());
        DIDLightBoxInteractionLifecycle.getInstance().getLightBoxSynchronization().handleNativeSynchronization();
    }

    @Override
    @DIDInternalElement
    public void onFailureSSOLogin() {
        setSSOLoginRequest(false);
    }

    @Override
    @DIDInternalElement
    public void showWelcomeMessage() {
        // Completes the login and clears the request flag before any view is shown; when the guest
        // has no profile, no welcome view appears.
        sendSuccessfulSSOLoginResponse();

        if (DIDGuest.getInstance().hasProfile()) {
            DIDSSOWelcomeView DIDSSOWelcomeView = new DIDSSOWelcomeView(mContext, DIDGuest.getInstance().getProfile());
            DIDSSOWelcomeView.showWelcomeMessage();
        }
    }

    @Override
    @DIDInternalElement
    public void sendSuccessfulSSOLoginResponse() {

        DIDRequest DIDRequest = new DIDRequest(518);
        DIDSessionDelegateManager.getInstance(mContext).sendResponse(new DIDResponse(3, DIDRequest));

        // Clearing the flag here lets a later ssoLogin go ahead.
        setSSOLoginRequest(false);

    }


    @Override
    @DIDInternalElement
    public void sendSuccessfulSSOLogoutResponse() {
        DIDRequest DIDRequest = new DIDRequest(-1);
        DIDSessionDelegateManager.getInstance(mContext).sendResponse(new DIDResponse(34, DIDRequest));

    }

    @Override
    public void ssoLogout() {

        // The event is tracked before logout, and the logout response is sent only after the
        // session logout call returns.
        ssoLogoutEventLogger();
        DIDSessionManager.sharedInstance(mContext).logout();
        sendSuccessfulSSOLogoutResponse();

    }


    @Override
    public void ssoLogin(DIDSSOProperties ssoProperties) {

        if (ssoProperties != null &&
                !DIDUtils.isNullOrEmpty(ssoProperties.getRefreshToken()) &&
                !DIDUtils.isNullOrEmpty(ssoProperties.getSwid()) &&
                !isSSOLoginRequested()) {

            // The flag is persisted before the login call, so a repeated ssoLogin is ignored until
            // success, failure or a new process clears it.
            setSSOLoginRequest(true);
            // The package name is passed on without an emptiness check.
            DIDSessionManager.sharedInstance(mContext).loginSSO(ssoProperties.getRefreshToken(), ssoProperties.getSSOAppPackageName());
        }

    }


    private void setSSOLoginRequest(boolean isRequested) {

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("did_sso_request_flag", isRequested);
        // apply updates the in-memory value at once, so isSSOLoginRequested sees the new flag
        // immediately even though the disk write is asynchronous.
        editor.apply();
    }

    private boolean isSSOLoginRequested() {

        // Defaults to false when the key is absent, for example after clearSSOFlags empties the
        // file.
        return mSharedPreferences.getBoolean("did_sso_request_flag", false);
    }

    private void ssoLogoutEventLogger() {
        // The start time is taken right before reporting. The detail string is "from_app" followed
        // by this app's package name in parentheses.
        long startTime = System.currentTimeMillis();

        DIDStateManager stateManager = DIDStateManager.getInstance(mContext);
        stateManager.trackServiceEnd("event:SSO:logout", startTime, true, String.format("from_app(%s)", mContext.getPackageName()), null, null);
    }


}
