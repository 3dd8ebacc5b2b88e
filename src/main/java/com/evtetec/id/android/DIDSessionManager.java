/*
 * Manages a guest's authenticated session: it logs in with a blue cookie or a shared SSO refresh
 * token, refreshes tokens on a timer, and persists the resulting guest data. Each network call
 * goes through GuestController, and the success and error listeners feed shared handlers that
 * update the DIDGuest singleton and the storage strategy. Results are reported to the registered
 * delegate or callbacks. isRunningRequest keeps a refresh from starting while a login or refresh
 * is outstanding. nextTokenRefreshTask holds the single pending timer, and each successful login
 * or refresh re-arms it. sharedInstance must run first, because it supplies the context, storage
 * strategy and GuestController that the other methods use.
 */
package com.evtetec.id.android;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evtetec.id.android.activities.DIDLightBoxInteractionLifecycle;
import com.evtetec.id.android.external.DIDExternal;
import com.evtetec.id.android.external.DIDExternalFactory;
import com.evtetec.id.android.guestcontroller.GuestController;
import com.evtetec.id.android.improvedguestcontroller.DIDNetworkResponseUtils;
import com.evtetec.id.android.improvedguestcontroller.ImprovedGuestControllerError;
import com.evtetec.id.android.improvedguestcontroller.ImprovedGuestControllerResponse;
import com.evtetec.id.android.localdata.DIDGuestDataStorageStrategy;
import com.evtetec.id.android.localdata.DIDGuestDataStorageStrategyFactory;
import com.evtetec.id.android.localdata.sso.DIDSSOLoginManager;
import com.evtetec.id.android.localdata.sso.DIDSSOLoginManagerDelegate;
import com.evtetec.id.android.localization.DIDLocalizationManager;
import com.evtetec.id.android.processor.DIDInternalElement;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.security.InvalidParameterException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@DIDInternalElement
public class DIDSessionManager implements IDIDSessionManager {
    private static final String TAG = DIDSessionManager.class.getSimpleName();
    private static final TimeUnit TOKEN_REFRESH_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Fraction of the remaining access-token lifetime to wait before refreshing; with 1000 s left
     * the refresh is scheduled at 900 s, keeping the last 10% as margin.
     */
    private static final double CONTINUOUS_VALID_ACCESS_TOKEN_BUFFER_PERCENTAGE = 0.9;
    private static final String GUEST_CONTROLLER_REQUEST_TRACKING_TAG = "com.evtetec.id.android.improvedguestcontroller.GUEST_CONTROLLER_REQUEST_TRACKING_TAG";

    /**
     * Fallback delegate used when none is registered, so the callback sites can call delegate
     * methods without null checks; each of its methods only writes a debug log.
     */
    private static final DIDSessionManagerDelegate NULL_DELEGATE = new DIDSessionManagerDelegate() {
        private static final String DELEGATE_REGISTRATION_ADVISORY_MESSAGE = " If you want to receive DIDSessionManager updates, register as the delegate.";

        @Override
        public void onTokenRefreshSuccess(DIDAdditionalAction additionalAction) {
            Log.d(TAG, "onTokenRefreshSuccess would have been called." + DELEGATE_REGISTRATION_ADVISORY_MESSAGE);
        }

        @Override
        public void onTokenRefreshFailure(DIDSessionManagerFailure failure) {
            Log.d(TAG, "onTokenRefreshFailure would have been called." + DELEGATE_REGISTRATION_ADVISORY_MESSAGE);
        }

        @Override
        public void onSSOLoginSuccess(DIDAdditionalAction additionalAction) {
            Log.d(TAG, "onSSOLoginSuccess would have been called." + DELEGATE_REGISTRATION_ADVISORY_MESSAGE);
        }

        @Override
        public void onSSOLoginFailure(DIDSessionManagerFailure failure) {
            Log.d(TAG, "onSSOLoginFailure would have been called." + DELEGATE_REGISTRATION_ADVISORY_MESSAGE);
        }
    };

    /**
     * Starts as NULL_DELEGATE, and setDelegate replaces null with NULL_DELEGATE, so this field is
     * never null.
     */
    private DIDSessionManagerDelegate delegate = NULL_DELEGATE;
    protected GuestController guestController;
    private DIDGuestDataStorageStrategy guestDataStorageStrategy;
    /**
     * Target of every scheduled refresh; each run refreshes with the periodic action code, and a
     * successful refresh schedules the next run, which forms the refresh loop.
     */
    private Runnable tokenRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshToken("event:token:refresh");
        }
    };
    /**
     * Handle to the one pending refresh tracked by this class; it is cancelled and replaced
     * whenever a new refresh is scheduled or the state is reset.
     */
    private Future<?> nextTokenRefreshTask;
    /**
     * A single worker thread, so scheduled refresh runs execute one after another; tests can swap
     * it through setExecutorServiceForTesting.
     */
    private ScheduledExecutorService tokenRefreshExecutor = new ScheduledThreadPoolExecutor(1);
    /**
     * True while a blue-cookie login or token refresh is outstanding; refreshToken refuses to
     * start while it is set, and the completion paths of both flows and resetInternalState clear
     * it.
     */
    private volatile boolean isRunningRequest = false;
    /**
     * Makes scheduleInitialRefreshForLoggedInGuest act once; only resetInternalState sets it back
     * to false.
     */
    private volatile boolean wasGuestInitialized = false;
    /**
     * Replaced with a new SSO login manager on each loginSSO call and used by that call's
     * callbacks.
     */
    private DIDSSOLoginManagerDelegate didssoLoginManagerDelegate;
    private RequestSuccess<JSONObject> oneShotLoginSuccessAction;
    /**
     * Bound to the main looper, so the one-shot login action runs on the main thread whichever
     * thread calls fireOneShotLoginSuccessAction.
     */
    private Handler loginEventNotificationHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by sharedInstance or the protected constructor; used for the state manager, main-thread
     * handlers, connectivity checks and external providers.
     */
    private Context context;

    protected DIDSessionManager() {
    }

    private static Uri.Builder getGuestControllerBaseGuestURL() {
        return Uri.parse(DIDSessionConfig.getGCBaseUrl())
                .buildUpon()
                .appendPath("guest");
    }

    private static Uri.Builder getGuestControllerSiteConfigurationURL() {
        return Uri.parse(DIDSessionConfig.getGCBaseUrl())
                .buildUpon()
                .appendPath("configuration")
                .appendPath("site");
    }

    /**
     * Holder-class idiom: the JVM initialises LOADER the first time sharedInstance touches it,
     * which gives one lazily created instance without explicit locking.
     */
    private static class DIDSessionManagerLoader {
        private static final DIDSessionManager LOADER = new DIDSessionManager();
    }

    @DIDInternalElement
    public static DIDSessionManager sharedInstance(Context applicationContext) {
        // Every call rebinds the single instance's context and storage strategy, for the
        // configured SSO namespace, and installs a new GuestController, so the most recent
        // caller's context wins.
        DIDSessionManager sharedInstance = DIDSessionManagerLoader.LOADER;

        sharedInstance.context = applicationContext;
        sharedInstance.guestDataStorageStrategy = DIDGuestDataStorageStrategyFactory.getGuestDataStorageStrategy(applicationContext, DIDSessionConfig.getSSONamespace());
        sharedInstance.guestController = new GuestController(applicationContext);

        return sharedInstance;
    }

    /**
     * Sets the delegate object for this session manager. Calling this method with null, will set the {@code DIDSessionManagerDelegate}
     * to a default, non-responsive delegate, that logs the response it would have sent as a debug statement. Register a delegate object using this method to
     * receive the expected refresh callbacks. The expected delegate responses can range from success
     * to failure. Additionally, either of these cases can return various success and/or failure types.
     *
     * @param delegate {@code DIDSessionManagerDelegate} -
     */
    @Override
    @DIDInternalElement
    public void setDelegate(DIDSessionManagerDelegate delegate) {
        if (delegate == null) {
            this.delegate = NULL_DELEGATE;
        } else {
            this.delegate = delegate;
        }
    }

    /**
     * Sets the "one shot" action after a user has logged in. This callback will only be called once and then
     * it will be "cleared". This action also clears itself out if the logout method is called.
     * <p/>
     * This action is fired on the main thread event loop.
     *
     * @param oneShotLoginSuccessAction the action to run once after login, or null to clear it
     */
    @DIDInternalElement
    public void setOneShotLoginSuccessAction(RequestSuccess<JSONObject> oneShotLoginSuccessAction) {
        if (oneShotLoginSuccessAction == null) {
            Log.d(TAG, "Clearing out the " + "oneShotLoginSuccessAction");
        } else {
            Log.d(TAG, "Setting the " + "oneShotLoginSuccessAction");
        }
        this.oneShotLoginSuccessAction = oneShotLoginSuccessAction;
    }

    @DIDInternalElement
    public void fireOneShotLoginSuccessAction() {
        // The null check and the clearing both run later inside the posted runnable, so a logout
        // or setter call made before it runs decides whether anything fires; the action is given
        // null, not the login data.
        loginEventNotificationHandler.post(new Runnable() {
            @Override
            public void run() {
                if (oneShotLoginSuccessAction != null) {
                    Log.d(DIDLogger.tag(TAG), "We have a one shot login action, use it.");
                    oneShotLoginSuccessAction.success(null);
                    oneShotLoginSuccessAction = null;
                }
            }
        });
    }

    @DIDInternalElement
    void setExecutorServiceForTesting(@NonNull ScheduledExecutorService executorService) {
        // Only refreshes scheduled after this call use the new executor; an already pending
        // nextTokenRefreshTask stays on the old one but can still be cancelled through the field.
        tokenRefreshExecutor = executorService;
    }

    /**
     * Kicks off the refresh schedule for a logged in guest. Once called, the delegate methods will be called when the refreshes occur.
     */
    @Override
    @DIDInternalElement
    public void scheduleInitialRefreshForLoggedInGuest() {
        // Only a logged-in guest that is not yet initialized gets an initial schedule; if the
        // guest is not logged in and not initialized, nothing is logged or scheduled.
        if (DIDGuest.getInstance().isLoggedIn() && !wasGuestInitialized) {
            wasGuestInitialized = true;
            // Waits 90% of the remaining access-token lifetime, truncated to whole seconds; for
            // example, 3600 s left gives 3240 s.
            long timeUntilTokenExpiration = (long) (DIDGuest.getInstance().getToken().getSecondsUntilAccessTokenExpiration() * CONTINUOUS_VALID_ACCESS_TOKEN_BUFFER_PERCENTAGE);
            // Short delays become an immediate refresh: 25 s left gives 22 s, which is below 30
            // and replaced with 0. scheduleNextTokenRefreshWithProtectiveDelay instead raises
            // short delays to 30 s.
            if (timeUntilTokenExpiration < 30) {
                timeUntilTokenExpiration = 0;
            }

            scheduleNextTokenRefresh(timeUntilTokenExpiration);
        } else if (wasGuestInitialized) {
            Log.i(TAG, "The guest was already initialized so no refresh was scheduled");
        }
    }

    /**
     * Performs a client side login using the provided blue cookie. If the provided
     * data is invalid/expired then the failureAction will be fired.
     * <p/>
     * Please note that invoking the successAction does not mean the login was 100% successful
     * user interaction is needed.
     *
     * @param blueCookie    The blue cookie to perform the login login with
     * @param successAction The action to provide the additional action
     * @param failureAction The action to provide any exception that caused the method
     *                      to fail.
     */
    @Override
    @DIDInternalElement
    public void loginWithBlueCookie(String blueCookie, @NonNull final RequestSuccess<DIDAdditionalAction> successAction, final RequestFailure failureAction) {

        // A null cookie fails at once as unrecoverable, with no network call and no state-manager
        // tracking; a non-null value of any content is sent to the service.
        if (blueCookie == null) {
            if (failureAction != null) {
                failureAction.failure(new DIDSessionManagerUnrecoverableFailure("FAILURE_BY_DESIGN", "AUTHORIZATION_BLUE_COOKIE_INVALID"));
            }
        } else {

            final DIDStateManager sm = DIDStateManager.getInstance(context);

            // Marks the service call start in the state manager; the wall-clock start time is
            // later passed to trackServiceEnd so it can record the call's duration.
            sm.markServiceCallStart();
            final long serviceCallStartTime = System.currentTimeMillis();

            Response.Listener<ImprovedGuestControllerResponse> success = new Response.Listener<ImprovedGuestControllerResponse>() {
                @Override
                public void onResponse(final ImprovedGuestControllerResponse response) {
                    // The result is handled on the main looper, so the guest update, the storage
                    // write and the success callback all run on the main thread.
                    Handler mainHandler = new Handler(context.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            sm.trackServiceEnd("event:login:bluecookie", serviceCallStartTime, true);
                            handleSuccessfulBlueCookieLogin(response, successAction);
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            };

            Response.ErrorListener failure = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    Handler mainHandler = new Handler(context.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            NetworkResponse response = error.networkResponse;
                            ImprovedGuestControllerResponse improvedResponse = new
                                    ImprovedGuestControllerResponse(response);
                            // A connectivity error ends tracking without timing and reports the
                            // default recoverable failure; guest state is left unchanged.
                            if (improvedResponse.isConnectivityError()) {
                                sm.trackServiceEnd("event:login:bluecookie");
                                isRunningRequest = false;
                                if (failureAction != null) {
                                    failureAction.failure(DIDSessionManagerRecoverableFailure.getDefaultError());
                                }
                            } else {
                                // An error response can still carry guest data; it is then treated
                                // as a login, and handleSuccessfulBlueCookieLogin passes the error
                                // on as an additional action.
                                if (improvedResponse.hasData()) {
                                    sm.trackServiceEnd("event:login:bluecookie", serviceCallStartTime, true);
                                    handleSuccessfulBlueCookieLogin(improvedResponse, successAction);
                                } else {
                                    // With no data, the failure carries the HTTP status, headers,
                                    // body JSON and the parsed error, so the caller can decide
                                    // whether to retry.
                                    ImprovedGuestControllerError icgError = improvedResponse.getError();
                                    sm.trackServiceEnd("event:login:bluecookie", serviceCallStartTime,
                                            icgError.isSuccess(), icgError.getFormattedErrors(), icgError.getKeyErrorCategory());
                                    isRunningRequest = false;
                                    if (failureAction != null) {
                                        failureAction.failure(new DIDSessionManagerRecoverableFailure(response
                                                .statusCode, response.headers, DIDNetworkResponseUtils
                                                .getJSONObjectFromResponseSilently(response), icgError));
                                    }
                                }
                            }
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            };

            // Set before the request is sent, so a scheduled refresh that fires during the login
            // is refused by refreshToken instead of running alongside it.
            isRunningRequest = true;
            guestController.loginWithBlueCookie(blueCookie, sm.getCurrentSessionIds(), success, failure);
        }
    }

    /**
     * The steps run in order: parse the raw body for the callback, update the guest singleton,
     * persist its JSON, finalize the login, and synchronise the lightbox. Then the flag is cleared
     * and success is reported. Parse and update exceptions are logged and swallowed, so the login
     * continues with whatever guest state exists.
     */
    private void handleSuccessfulBlueCookieLogin(ImprovedGuestControllerResponse response, @NonNull RequestSuccess<DIDAdditionalAction> successAction) {

        JSONObject data = null;

        try {
            data = new JSONObject(response.getRawResponse().toString());
        } catch (JSONException e) {
            DIDLogger.logException(TAG, e);
        }

        try {
            DIDGuest.getInstance().update(response.getData());
        } catch (DIDGuest.GuestException e) {
            DIDLogger.logException(TAG, e);
        }

        guestDataStorageStrategy.setGuestData(DIDGuest.getInstance().getGuestJSON().toString());

        finalizeLogin();
        DIDLightBoxInteractionLifecycle.getInstance().getLightBoxSynchronization().handleNativeSynchronization();

        DIDAdditionalAction additionalAction = null;
        // Any error on the response produces an additional action; unlike the refresh and SSO
        // paths, canStayLoggedIn is not consulted here. A null action means a plain success.
        if (response.hasError()) {
            additionalAction = new DIDAdditionalAction(response.getStatusCode(), response.getHeaders(), data);
        }

        // Cleared before the callback, so code in the callback can start a refresh without being
        // refused.
        isRunningRequest = false;
        successAction.success(additionalAction);
    }



    @DIDInternalElement
    public void finalizeLogin() {
        // Stores the authenticator data, schedules the next refresh at no less than 30 s, then
        // loads localization. The blue-cookie login uses it, and it is public so other login flows
        // can finish the same way.
        guestDataStorageStrategy.setData(DIDAuthenticatorUtils.createAuthenticatorData());
        scheduleNextTokenRefreshWithProtectiveDelay();
        DIDLocalizationManager.getInstance().load();
    }


    @Override
    @DIDInternalElement
    public void getActivityStatus(final String activityCode, final RequestSuccess<DIDActivityStatusResult> successAction, final RequestFailure failureAction) {
        // With no logged-in guest this only logs an error; neither callback fires.
        if (!DIDGuest.getInstance().isLoggedIn()) {
            Log.e(TAG, "Attempting to get activity status when there's no guest logged in.");
        } else {
            final long serviceCallStartTime = System.currentTimeMillis();
            final DIDStateManager stateManager = DIDStateManager.getInstance(context);

            Response.Listener<ImprovedGuestControllerResponse> success = new Response.Listener<ImprovedGuestControllerResponse>() {
                @Override
                public void onResponse(final ImprovedGuestControllerResponse response) {
                    // The call is tracked as successful even when the response carries an error;
                    // the approval status is worked out each time getApprovalStatus is called.
                    stateManager.trackServiceEnd("event:activity-permission", serviceCallStartTime, true);

                    final JSONObject responseContents = response.getData();
                    if (successAction != null) {
                        successAction.success(new DIDActivityStatusResult() {
                            @Override
                            public String getActivityCode() {
                                return activityCode;
                            }

                            @Override
                            public String getApprovalStatus() {
                                String status;

                                // Gives "ERROR" when the response has an error, otherwise the
                                // service's approvalStatus, or "UNKNOWN" when DIDUtils reports
                                // that value as null or empty.
                                if (response.hasError()) {
                                    status = "ERROR";
                                } else {
                                    status = responseContents.optString("approvalStatus");

                                    if (DIDUtils.isNullOrEmpty(status)) {
                                        status = "UNKNOWN";
                                    }
                                }
                                return status;
                            }
                        });
                    }
                }
            };

            Response.ErrorListener failure = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ImprovedGuestControllerError pswidError = new ImprovedGuestControllerError(error);

                    stateManager.trackServiceEnd("event:activity-permission", serviceCallStartTime, pswidError.isSuccess(),
                            pswidError.getFormattedErrors(), pswidError.getKeyErrorCategory());

                    if (failureAction != null) {
                        // Every error here becomes an unrecoverable failure that carries the key
                        // error category and code.
                        failureAction.failure(new DIDSessionManagerUnrecoverableFailure(pswidError.getKeyErrorCategory(),
                                pswidError.getKeyErrorCode()));
                    }
                }
            };

            // Reads the access token and SWID from the current guest token at call time.
            guestController.getActivityStatus(activityCode, DIDGuest.getInstance().getToken().getAccessToken(), DIDGuest.getInstance().getToken().getSWID(), success, failure);
        }
    }

    @Override
    @DIDInternalElement
    public void forceTokenRefresh() {
        if (!DIDGuest.getInstance().isLoggedIn()) {
            Log.e(TAG, "Attempting to force token refresh when there's no guest logged in.");
        } else {
            // Still passes through refreshToken's guard, so a forced refresh is ignored while
            // another request is running.
            refreshToken("event:token:refresh:force");
        }
    }

    @Override
    @DIDInternalElement
    public void internalTokenRefresh() {
        // Performs no refresh now; it only replaces the pending timer with one at 90% of the
        // remaining access-token lifetime, and at least 30 s.
        scheduleNextTokenRefreshWithProtectiveDelay();
    }

    /**
     * Gets information about the core fields in the guest's profile. Only those fields allowed by the service
     * to be modified will be returned, if any.
     *
     * @param successAction called on success.
     * @param failureAction called on failure.
     */

    @Override
    @DIDInternalElement
    public void getEditableProfileFields(final RequestSuccess<JSONObject> successAction, final RequestFailure failureAction) {
        // Ensure that necessary conditions are present.
        if (!DIDGuest.getInstance().isLoggedIn()) {
            Log.e(TAG, "Method requires Guest Login.");
            // Unlike getActivityStatus, a missing login throws here instead of only logging.
            throw new UnsupportedOperationException("Method requires Guest Login.");
        }
        guestController.getEditableProfileFields(successAction, failureAction);
    }

    /**
     * Updates the guest's profile in GC and on the device.
     *
     * @param data          the data being passed to GC for the update
     * @param successAction called on success.
     * @param failureAction called on failure.
     */
    @Override
    @DIDInternalElement
    public void setEditableProfileFields(JSONObject data, final RequestSuccess<JSONObject> successAction,
                                         final RequestFailure failureAction) throws Exception {
        // Entry is logged at info level before the checks run; the profile contents are not logged.
        Log.i(TAG, "ENTER setProfileFields");
        // Ensure that necessary conditions are present.
        if (!DIDGuest.getInstance().isLoggedIn()) {
            Log.e(TAG, "Method requires Guest Login.");
            throw new UnsupportedOperationException("Method requires Guest Login.");
        }
        // Login is checked before data, so a logged-out call with null data throws
        // UnsupportedOperationException.
        if (data == null) {
            Log.e(TAG, "Parameter 'data' is required.");
            throw new InvalidParameterException("Parameter 'data' is required.");
        }

        // The storage strategy is handed to GuestController along with the data.
        guestController.setEditableProfileFields(data, guestDataStorageStrategy, successAction, failureAction);
    }

    /**
     * Logs the guest in using the refresh token of an account shared by another application.
     *
     * @param accountRefreshToken   the refresh token of the shared account
     * @param accountAppPackageName the package name of the application that owns the account
     */
    @Override
    @DIDInternalElement
    public void loginSSO(final String accountRefreshToken, final String accountAppPackageName) {
        // A new SSO login manager is created on every call, even when the token turns out to be
        // empty.
        didssoLoginManagerDelegate = new DIDSSOLoginManager(context);

        // When DIDUtils.isNullOrEmpty reports the token empty, no request is sent and no delegate
        // callback fires.
        if (!DIDUtils.isNullOrEmpty(accountRefreshToken)) {
            final DIDStateManager stateManager = DIDStateManager.getInstance(context);
            // Unlike the blue-cookie login, this flow does not set isRunningRequest, so
            // refreshToken's guard does not block a refresh while it runs.
            stateManager.markServiceCallStart();
            final long serviceCallStartTime = System.currentTimeMillis();

            Response.Listener<ImprovedGuestControllerResponse> success = new Response.Listener<ImprovedGuestControllerResponse>() {
                @Override
                public void onResponse(ImprovedGuestControllerResponse response) {
                    handleSuccessfulSSOLogin(response, accountAppPackageName, serviceCallStartTime);
                }
            };

            Response.ErrorListener failure = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    ImprovedGuestControllerResponse improvedResponse = new ImprovedGuestControllerResponse(response);

                    // Three outcomes: a connectivity error gives the default recoverable failure,
                    // an error body that carries data is treated as success, and anything else
                    // becomes a failure built from the error.
                    if (improvedResponse.isConnectivityError()) {
                        String info = String.format("from_app(%s)", accountAppPackageName);
                        ssoLoginEventLogger(serviceCallStartTime, false, info, improvedResponse);
                        DIDSessionManagerFailure failure = DIDSessionManagerRecoverableFailure.getDefaultError();
                        didssoLoginManagerDelegate.onFailureSSOLogin();
                        delegate.onSSOLoginFailure(failure);
                    } else if (improvedResponse.hasData()) {
                        handleSuccessfulSSOLogin(improvedResponse, accountAppPackageName, serviceCallStartTime);
                    } else {
                        String info = String.format("http_status_code(%s),from_app(%s)", improvedResponse.getStatusCode(), accountAppPackageName);
                        ssoLoginEventLogger(serviceCallStartTime, false, info, improvedResponse);

                        DIDSessionManagerFailure failure;
                        // Only the AUTHORIZATION_INVALID_REFRESH_TOKEN code, compared
                        // case-insensitively, is unrecoverable; any other error is recoverable and
                        // carries the status, headers and body.
                        if (improvedResponse.getError().getKeyErrorCode().equalsIgnoreCase("AUTHORIZATION_INVALID_REFRESH_TOKEN")) {
                            failure = new DIDSessionManagerUnrecoverableFailure("FAILURE_BY_DESIGN",
                                    "AUTHORIZATION_INVALID_REFRESH_TOKEN");
                        } else {
                            failure = new DIDSessionManagerRecoverableFailure(response.statusCode, response.headers,
                                    DIDNetworkResponseUtils.getJSONObjectFromResponseSilently(response));
                        }
                        // The SSO manager is told of the failure before the delegate.
                        didssoLoginManagerDelegate.onFailureSSOLogin();
                        delegate.onSSOLoginFailure(failure);
                    }
                }
            };

            guestController.loginSSO(accountRefreshToken,
                    DIDStateManager.getInstance(context).getCurrentSessionIds(),
                    success,
                    failure);
        }
    }

    /**
     * The SSO manager stores the guest data through the storage strategy before anything else.
     * Unlike the other login and refresh handlers, this one schedules no token refresh itself.
     */
    private void handleSuccessfulSSOLogin(ImprovedGuestControllerResponse response, String appPackageName, long serviceCallStartTime) {
        didssoLoginManagerDelegate.onSuccessfulSSOLogin(guestDataStorageStrategy, response.getData());

        JSONObject data = null;

        try {
            data = new JSONObject(response.getRawResponse().toString());
        } catch (JSONException e) {
            DIDLogger.logException(TAG, e);
        }

        DIDAdditionalAction additionalAction = null;
        // An error that canStayLoggedIn rejects produces an additional action with its final flag
        // set, and the event info records PPU_required(true). Otherwise the welcome message is
        // shown and the action stays null.
        if (response.hasError() && !canStayLoggedIn(response.getError().getKeyErrorCategory(),
                response.getError().getKeyErrorCode())) {
            String info = String.format("PPU_required(true),from_app(%s)", appPackageName);
            ssoLoginEventLogger(serviceCallStartTime, true, info, response);
            additionalAction = new DIDAdditionalAction(response.getStatusCode(), response.getHeaders(), data, true);
        } else {
            String info = String.format("from_app(%s)", appPackageName);
            ssoLoginEventLogger(serviceCallStartTime, true, info, response);
            didssoLoginManagerDelegate.showWelcomeMessage();
        }
        delegate.onSSOLoginSuccess(additionalAction);
    }

    private void refreshToken(final String actionCode) {
        // While another request is outstanding, the call only logs and returns: nothing is
        // re-scheduled and no delegate callback fires.
        if (isRunningRequest) {
            Log.e(TAG, "Couldn't refresh the token because a request is currently running.");
        } else {
            final DIDToken token = DIDGuest.getInstance().getToken();
            // A refresh needs either a refresh token or a blue cookie; without both, the guest is
            // logged out and an unrecoverable failure is reported.
            if (token.hasRefreshToken() || token.hasBlueCookie()) {
                // Pending guest-controller requests are cancelled before this refresh is marked as
                // running.
                guestController.cancelPendingRequests();
                isRunningRequest = true;

                final DIDStateManager stateManager = DIDStateManager.getInstance(context);
                stateManager.markServiceCallStart();
                final long serviceCallStartTime = System.currentTimeMillis();

                Response.Listener<ImprovedGuestControllerResponse> success = new Response.Listener<ImprovedGuestControllerResponse>() {
                    @Override
                    public void onResponse(ImprovedGuestControllerResponse improvedResponse) {
                        DIDStateManager.getInstance(context).trackServiceEnd(actionCode, serviceCallStartTime, true);
                        handleSuccessfulTokenRefresh(improvedResponse);
                    }
                };

                Response.ErrorListener failure = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ImprovedGuestControllerResponse icgResponse = new ImprovedGuestControllerResponse(error.networkResponse);

                        if (icgResponse.isConnectivityError()) {
                            DIDStateManager.getInstance(context).trackServiceEnd(actionCode);

                            DIDSessionManagerFailure failure;
                            // Over a connectivity error, the refresh is unrecoverable and the
                            // guest is logged out only when both the access and refresh tokens
                            // have expired; otherwise a retry is scheduled.
                            if (DIDGuest.getInstance().isAccessTokenExpired() && DIDGuest.getInstance().isRefreshTokenExpired()) {
                                failure = new DIDSessionManagerUnrecoverableFailure("FAILURE_BY_DESIGN",
                                        "AUTHORIZATION_INVALID_REFRESH_TOKEN");
                                logout();
                            } else {
                                scheduleNextTokenRefreshBasedOnNetworkState();
                                failure = DIDSessionManagerRecoverableFailure.getDefaultError();
                            }

                            // Cleared after any logout, which already clears it through
                            // resetInternalState, and before the delegate is notified.
                            isRunningRequest = false;
                            delegate.onTokenRefreshFailure(failure);
                        } else {
                            if (icgResponse.hasData()) {
                                DIDStateManager.getInstance(context).trackServiceEnd(actionCode, serviceCallStartTime, true);
                                handleSuccessfulTokenRefresh(icgResponse);
                            } else {
                                ImprovedGuestControllerError icgError = icgResponse.getError();
                                DIDStateManager.getInstance(context).trackServiceEnd(actionCode, serviceCallStartTime,
                                        icgError.isSuccess(), icgError.getFormattedErrors(), icgError.getKeyErrorCategory());

                                DIDSessionManagerFailure failure;
                                // && binds tighter than ||, so this reads: critical error, or both
                                // tokens expired. For example, a non-critical error with a valid
                                // refresh token gives a recoverable failure and a retry.
                                if (icgError.isCriticalError()
                                        || DIDGuest.getInstance().isAccessTokenExpired() && DIDGuest.getInstance
                                        ().isRefreshTokenExpired()) {
                                    failure = new DIDSessionManagerUnrecoverableFailure("FAILURE_BY_DESIGN",
                                            "AUTHORIZATION_INVALID_REFRESH_TOKEN");
                                    logout();
                                } else {
                                    scheduleNextTokenRefreshBasedOnNetworkState();
                                    NetworkResponse response = error.networkResponse;
                                    failure = new DIDSessionManagerRecoverableFailure(response.statusCode, response.headers,
                                            DIDNetworkResponseUtils.getJSONObjectFromResponseSilently(response));
                                }

                                isRunningRequest = false;
                                delegate.onTokenRefreshFailure(failure);
                            }
                        }
                    }
                };

                // Sends both the refresh token and the blue cookie, together with the current
                // session ids.
                guestController.refreshToken(token.getRefreshToken(), DIDGuest.getInstance().getToken().getBlueCookie()
                        , DIDStateManager.getInstance(context).getCurrentSessionIds(), success, failure);
            } else {
                // The logout runs before the failure callback, so the delegate already sees a
                // logged-out state.
                logout();
                delegate.onTokenRefreshFailure(new DIDSessionManagerUnrecoverableFailure("FAILURE_BY_DESIGN",
                        "AUTHORIZATION_INVALID_REFRESH_TOKEN"));
            }
        }
    }

    /**
     * Works like the blue-cookie success handler, but it re-arms the refresh timer before
     * notifying the delegate. It attaches an additional action only when the error is one that
     * canStayLoggedIn rejects.
     */
    private void handleSuccessfulTokenRefresh(ImprovedGuestControllerResponse response) {
        JSONObject data = null;

        try {
            data = new JSONObject(response.getRawResponse().toString());
        } catch (JSONException e) {
            DIDLogger.logException(TAG, e);
        }

        try {
            DIDGuest.getInstance().update(response.getData());
        } catch (DIDGuest.GuestException e) {
            DIDLogger.logException(TAG, e);
        }

        guestDataStorageStrategy.setGuestData(DIDGuest.getInstance().getGuestJSON().toString());

        scheduleNextTokenRefreshWithProtectiveDelay();
        DIDAdditionalAction additionalAction = null;
        if (response.hasError() && !canStayLoggedIn(response.getError().getKeyErrorCategory(),
                response.getError().getKeyErrorCode())) {
            additionalAction = new DIDAdditionalAction(response.getStatusCode(), response.getHeaders(), data);
        }

        isRunningRequest = false;
        delegate.onTokenRefreshSuccess(additionalAction);
    }

    private void scheduleNextTokenRefreshBasedOnNetworkState() {
        // When online, the usual 90%/30 s delay applies. When offline, the next attempt waits
        // until the refresh token expires; with 7200 s left, it comes in 7200 s.
        if (DIDWebUtils.isConnected(context)) {
            scheduleNextTokenRefreshWithProtectiveDelay();
        } else {
            scheduleNextTokenRefresh(DIDGuest.getInstance().secondsUntilRefreshTokenExpiration());
        }
    }

    private void scheduleNextTokenRefreshWithProtectiveDelay() {

        long secondsUntilTokenExpiration = DIDGuest.getInstance().getToken().getSecondsUntilAccessTokenExpiration();
        // With 3600 s left this gives 3240 s; with 20 s left it gives 18 s, which is raised to 30.
        // An expired token's negative remainder also becomes 30. Casting the double to int
        // saturates at Integer.MAX_VALUE.
        int timeUntilRefresh = (int) (secondsUntilTokenExpiration * CONTINUOUS_VALID_ACCESS_TOKEN_BUFFER_PERCENTAGE);
        timeUntilRefresh = Math.max(timeUntilRefresh, 30);
        scheduleNextTokenRefresh(timeUntilRefresh);

    }

    private void scheduleNextTokenRefresh(long secondsUntilNextRefresh) {
        if (nextTokenRefreshTask != null) {
            // cancel(true) can interrupt a refresh whose run has already begun; the field is then
            // reset so the new task is the only one tracked.
            nextTokenRefreshTask.cancel(true);
            nextTokenRefreshTask = null;
        }

        nextTokenRefreshTask = tokenRefreshExecutor.schedule(tokenRefreshRunnable, secondsUntilNextRefresh,
                TOKEN_REFRESH_TIME_UNIT);
    }

    /**
     * Logs the guest out of their account.
     */
    @Override
    @DIDInternalElement
    public void logout() {
        // Cleared first, so a one-shot runnable that is already posted finds null and does
        // nothing.
        oneShotLoginSuccessAction = null;
        // Cancels the refresh timer and pending requests before the stored data is touched.
        resetInternalState();

        // Clear data from DIDGuestDataStorageStrategy..
        if (DIDGuest.getInstance().isLoggedIn()) {
            guestDataStorageStrategy.clearDataAndLogout();
        } else {
            guestDataStorageStrategy.removeAccountCache();
        }

        DIDLightBoxInteractionLifecycle.getInstance().getLightBoxSynchronization().handleNativeSynchronization();

        removeAllExternalCacheOnLogout();
    }

    private void removeAllExternalCacheOnLogout() {
        // Each of the two external providers comes from the factory code shown; a null result or
        // an unavailable provider is skipped without error.
        DIDExternal mDIDFaceBook = DIDExternalFactory.createExternal(768);
        if (mDIDFaceBook != null) {
            mDIDFaceBook.setContext(context);
            if (mDIDFaceBook.isAvailable()) {
                mDIDFaceBook.logout();
            }
        }
        DIDExternal mDIDGooglePlus = DIDExternalFactory.createExternal(769);
        if (mDIDGooglePlus != null) {
            mDIDGooglePlus.setContext(context);
            if (mDIDGooglePlus.isAvailable()) {
                mDIDGooglePlus.logout();
            }
        }
    }


    /**
     * Shuts down the class by canceling all future refreshes and any outstanding requests. This method is used to
     * clean up when instances or the application are being destroyed.
     */
    @Override
    @DIDInternalElement
    public void shutdown() {
        // Only resets the in-memory state; stored guest data, the delegate and the executor's
        // thread are left as they are.
        resetInternalState();
    }

    /**
     * Resets the internal state of the session manager. This can be used when the user is logged out
     * or when the shutdown method is called.
     */
    @DIDInternalElement
    protected void resetInternalState() {

        if (nextTokenRefreshTask != null) {
            nextTokenRefreshTask.cancel(true);
            nextTokenRefreshTask = null;
        }

        guestController.cancelPendingRequests();

        // Re-enables the one-time initial schedule for the next logged-in guest.
        wasGuestInitialized = false;
        isRunningRequest = false;
    }

    /**
     * Sets only the context; guestController and the storage strategy stay unset until they are
     * assigned elsewhere.
     */
    protected DIDSessionManager(Context applicationContext) {
        this();
        context = applicationContext;
    }

    private void ssoLoginEventLogger(final long serviceCallStartTime, final boolean success, final String info, final
    ImprovedGuestControllerResponse improvedResponse) {
        // The error category and code are recorded only when the response has an error; otherwise
        // both are passed as null.
        String errorCat = null;
        String errorCode = null;
        if (improvedResponse.hasError()) {
            errorCat = improvedResponse.getError().getKeyErrorCategory();
            errorCode = improvedResponse.getError().getKeyErrorCode();
        }
        DIDStateManager.getInstance(context).trackServiceEnd("event:SSO:login", serviceCallStartTime, success, info, errorCat, errorCode);
    }

    /**
     * Returns true only when all three hold: the category is ADVISORY, ACTIONABLE_INPUT or
     * PPU_ACTIONABLE_INPUT; the code is in the four-code list; and the refresh token has not
     * expired. For example, ADVISORY with SYSTEM_UNAVAILABLE and a valid refresh token gives true,
     * while ADVISORY with any other code gives false. Both comparisons ignore case.
     */
    private boolean canStayLoggedIn(String errorCategory, String errorCode) {
        boolean canStayLoggedInBasedOnCat = false;
        boolean canStayLoggedInBasedOnErrorKey = false;

        if (errorCategory.equalsIgnoreCase("ADVISORY") ||
                errorCategory.equalsIgnoreCase("ACTIONABLE_INPUT") ||
                errorCategory.equalsIgnoreCase("PPU_ACTIONABLE_INPUT")) {
            canStayLoggedInBasedOnCat = true;
        }

        if (errorCode.equalsIgnoreCase("AUTHORIZATION_UNEXPECTED_ERROR") ||
                errorCode.equalsIgnoreCase("AUTHORIZATION_INVALID_OR_EXPIRED_TOKEN") ||
                errorCode.equalsIgnoreCase("AUTHORIZATION_INVALID_REFRESH_TOKEN") ||
                errorCode.equalsIgnoreCase("SYSTEM_UNAVAILABLE")) {
            canStayLoggedInBasedOnErrorKey = true;
        }

        return (canStayLoggedInBasedOnCat && !DIDGuest.getInstance().isRefreshTokenExpired() &&
                canStayLoggedInBasedOnErrorKey);
    }

}
