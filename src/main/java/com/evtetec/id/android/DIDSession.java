package com.evtetec.id.android;

import android.content.Context;
import android.util.Log;

import com.evtetec.id.android.activities.DIDLightBoxInteractionLifecycle;
import com.evtetec.id.android.localdata.DIDGuestDataInitializationStrategyFactory;

import org.json.JSONObject;

/**
 * The sign-in session an application holds: it restores the signed-in guest, keeps the guest's
 * token fresh, preloads the lightbox page and starts the lightbox flows. Results reach the
 * DIDSessionDelegate.
 */
public class DIDSession extends DIDSessionBase {

    private static final String TAG = DIDSession.class.getSimpleName();

    /**
     * Told when the service for silent requests is bound or lost.
     */
    public interface DIDSilentServiceConnection {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    /**
     * Token refreshes and SSO logins end here: a success may carry something the guest must still
     * do (handled as a request), and a failure that forces a logout is reported as one (34).
     */
    private final IDIDSessionManager.DIDSessionManagerDelegate sessionManagerDelegate = new IDIDSessionManager.DIDSessionManagerDelegate() {
        @Override
        public void onTokenRefreshSuccess(DIDAdditionalAction action) {
            // Reported under a no-op request, since no caller request started the refresh; any
            // additional action follows.
            sendResponse(new DIDResponse(DIDResponse.RESULT_REFRESH, new DIDRequest(DIDRequest.REQUEST_CODE_NO_OP)));
            handleAdditionalAction(action);
        }

        @Override
        public void onTokenRefreshFailure(DIDSessionManagerFailure error) {
            handleFailure(error);
        }

        @Override
        public void onSSOLoginSuccess(DIDAdditionalAction action) {
            handleAdditionalAction(action);
        }

        @Override
        public void onSSOLoginFailure(DIDSessionManagerFailure error) {
            handleFailure(error);
        }
    };

    public DIDSession(DIDSessionDelegate delegate, Context context) {
        super(delegate, null, context);
        // Loaded first, because the next lines read the SSO namespace and the session manager
        // depends on the config.
        DIDSessionConfig.loadConfig(context);

        // The stored guest is loaded before the refresh for a logged-in guest is scheduled below,
        // so that step sees a restored sign-in.
        DIDGuestDataInitializationStrategyFactory.getInitializationStrategy(context, DIDSessionConfig.getSSONamespace())
                .loadGuest(mGuestDataStorageStrategy);
        // Registered before the refresh is scheduled, so its result reaches this delegate.
        DIDSessionDelegateManager.getInstance(context).addCallback(delegate);

        DIDSessionManager sessionManager = getSessionManager();
        // The delegate is set before scheduling, so a refresh that finishes early still reports to
        // this session.
        sessionManager.setDelegate(sessionManagerDelegate);
        sessionManager.scheduleInitialRefreshForLoggedInGuest();

        // Preload the lightbox page so that it is ready when a flow starts.
        DIDLightBoxInteractionLifecycle.getInstance().initializeCache(context);
        DIDLightBoxInteractionLifecycle.getInstance().refreshCache();
    }

    /**
     * Opens the lightbox on its login page. A login there ends in onLogin; the page may also
     * register the guest on the way (onCreate, then onLogin).
     */
    public void launchLogin() {
        final DIDRequest loginRequest = new DIDRequest(DIDRequest.REQUEST_LOGIN);
        // Set before startRequest so it is in place when the login ends; it fires on one login
        // success only.
        getSessionManager().setOneShotLoginSuccessAction(new IDIDSessionManager.RequestSuccess<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                sendResponse(new DIDResponse(DIDResponse.RESULT_LOGGED_IN, loginRequest));
            }
        });
        startRequest(DIDRequest.REQUEST_LOGIN, getJSON(null));
    }

    /**
     * Signs the guest out on this device (there is no service call) and reports onLogout.
     */
    public void logout() {
        // Signed out first, so isLoggedIn is already false when the delegate hears of it.
        getSessionManager().logout();
        sendResponse(new DIDResponse(DIDResponse.RESULT_LOG_OUT_HANDLED, new DIDRequest(DIDRequest.REQUEST_CODE_NO_OP)));
    }

    public boolean isLoggedIn() {
        return DIDGuest.getInstance().isLoggedIn();
    }

    /**
     * Ends the session: the delegate gets no more callbacks, scheduled token refreshes stop and the
     * preloaded lightbox is dropped. The signed-in guest stays stored for the next session.
     */
    public void close() {
        // The delegate is removed first, so callbacks caused by the shutdown below do not reach
        // it.
        DIDSessionDelegateManager.getInstance(mContext).removeCallback(mCallback);
        DIDSessionManager sessionManager = getSessionManager();
        // Cleared so that refresh results no longer call back into this closed session.
        sessionManager.setDelegate(null);
        sessionManager.shutdown();
        DIDLightBoxInteractionLifecycle.getInstance().resetCache();
    }

    private void handleFailure(DIDSessionManagerFailure error) {
        Log.w(DIDLogger.tag(TAG), "Session manager failure: " + error.getLocalizedMessage());
        // Only a forced logout reaches the delegate, as onLogout; other failures are only logged.
        if (error.isForcedLogout()) {
            sendResponse(new DIDResponse(DIDResponse.RESULT_LOG_OUT_HANDLED, new DIDRequest(DIDRequest.REQUEST_CODE_NO_OP)));
        }
    }

    private DIDSessionManager getSessionManager() {
        // Uses the application context, so the manager is not tied to the activity that built this
        // session.
        return DIDSessionManager.sharedInstance(mContext.getApplicationContext());
    }

    private void sendResponse(DIDResponse response) {
        DIDSessionDelegateManager.getInstance(mContext).sendResponse(response);
    }
}
