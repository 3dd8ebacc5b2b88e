/*
 * Holds the shared work of a session. It builds request JSON from default and per-call optional
 * configs and reads the stored authenticator. It sends each request either to a bound DIDService,
 * for silent requests, or to an activity. Silent requests made before the service binds wait in a
 * queue, and onServiceConnected replays them. mIsBinding and mIsBound, together with the network
 * check, decide which route a request takes.
 */
package com.evtetec.id.android;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.evtetec.id.android.activities.DIDLightBoxActivity;
import com.evtetec.id.android.activities.DIDSocialRegistrationActivity;
import com.evtetec.id.android.external.DIDExternalFactory;
import com.evtetec.id.android.gintonic.annotation.DIDTrace;
import com.evtetec.id.android.localdata.DIDGuestDataStorageStrategy;
import com.evtetec.id.android.localdata.DIDGuestDataStorageStrategyFactory;
import com.evtetec.id.android.localdata.DIDLocalData;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class DIDSessionBase {
    /**
     * Logs are tagged with DIDSession's simple name, not this class's name.
     */
    private static final String TAG = DIDSession.class.getSimpleName();

    @SuppressWarnings("unused")
    static final String RESULT_INTENT_ACTION = "com.evtetec.id.android.ACTION";
    static final String RESULT_EXTRA = "com.evtetec.id.android.RESULT";

    @SuppressWarnings("unused")
    static final String REQUEST_EXTRA = "com.evtetec.id.android.REQUEST";

    protected final DIDSessionDelegate mCallback;
    protected final Context mContext;
    /**
     * Set only in onServiceConnected; startRequest uses it only while mIsBound is true.
     */
    private DIDService mDIDService;

    protected final DIDGuestDataStorageStrategy mGuestDataStorageStrategy;

    protected final DIDSession.DIDSilentServiceConnection mServiceConnection;

    protected DIDOptionalConfigs mDefaultOptionalConfigs;
    protected boolean mIsBound = false;

    /**
     * Read by isSilent; nothing in this class sets it, so subclasses decide whether any request
     * can go silent.
     */
    protected boolean mIsBinding = false;

    /**
     * FIFO queue of silent requests waiting for the binding; it is drained in onServiceConnected.
     */
    private Queue<DIDRequest> mRequestQueue = new LinkedList<DIDRequest>();

    public DIDSessionBase(DIDSessionDelegate callback, DIDSession.DIDSilentServiceConnection serviceConnection, Context context) {
        mCallback = callback;
        mContext = context;
        // The guest storage strategy is chosen once, for the current SSO namespace.
        mGuestDataStorageStrategy = DIDGuestDataStorageStrategyFactory.getGuestDataStorageStrategy(mContext, DIDSessionConfig.getSSONamespace());
        mServiceConnection = serviceConnection;

        // An Application context is only logged as an error; construction still goes on.
        if (context instanceof Application) {
            Log.e(TAG, "DIDSession should be passed an Activity Context, NOT Application Context. Performance will suffer.");
        }
    }


    @DIDTrace
    protected JSONObject getJSON(DIDOptionalConfigs transactionalConfigs) {
        JSONObject optionalConfigsJSON = new JSONObject();
        JSONObject json = new JSONObject();

        // Defaults are merged first and the per-call configs second, so a per-call value
        // overwrites a default with the same key. Example: defaults {a:1,b:2} plus per-call {b:3}
        // give {a:1,b:3}. A null config is skipped.
        mergeOptionalConfigsIntoJSON(optionalConfigsJSON, mDefaultOptionalConfigs);
        mergeOptionalConfigsIntoJSON(optionalConfigsJSON, transactionalConfigs);

        try {
            // The result has the shape {"optionalConfigs": {...}}. If put fails, the error is only
            // logged and the object is returned without that key.
            json.put("optionalConfigs", optionalConfigsJSON);
        } catch (JSONException e) {
            DIDLogger.logException(TAG, e);
        }

        return json;
    }


    /**
     * Copies only the top-level keys. A key that fails is logged and skipped, and the remaining
     * keys are still copied.
     */
    private void mergeOptionalConfigsIntoJSON(JSONObject json, DIDOptionalConfigs optionalConfigs) {
        if (optionalConfigs != null) {
            JSONObject defaultJSON = optionalConfigs.toJSON();
            Iterator<String> keys = defaultJSON.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    json.put(key, defaultJSON.get(key));
                } catch (JSONException e) {
                    Log.e(DIDLogger.tag(TAG), "Exception occurred trying to add profileContext fields to json.", e);
                }
            }
        }
    }

    @DIDTrace
    protected boolean isAuthenticatedViaSocial() {
        List<String> ignoredAuthenticators = Arrays.asList(new String[] {
                "mobile_social",
                "facebook_token",
                "google_token",
                "amazon_token",
                "gamenetwork"
        });

        // check if the user is logged in with one of the ignored authenticators
        DIDLocalData authenticatorData = DIDAuthenticatorUtils.createAuthenticatorRetrievalKey();
        DIDLocalData modifiedAuthenticatorData = mGuestDataStorageStrategy.getData(authenticatorData);
        String authenticator = parseAuthenticator(modifiedAuthenticatorData);

        // The match is exact and case-sensitive. A null authenticator, from a missing key, matches
        // nothing, so the result is false.
        return ignoredAuthenticators.contains(authenticator);
    }

    private String parseAuthenticator(DIDLocalData authenticatorData) {
        String authenticatorKey = DIDAuthenticatorUtils.retrieveAuthenticatorKey();
        JSONObject rawAuthenticatorData = authenticatorData.getData();
        String authenticator = null;
        try {
            // getString throws when the key is absent; the exception is logged and null is
            // returned.
            authenticator = rawAuthenticatorData.getString(authenticatorKey);
        } catch (JSONException e) {
            DIDLogger.logException(TAG, e);
        }
        return authenticator;
    }

    protected void startRequest(int requestCode) {
        startRequest(requestCode, null);
    }

    protected void startRequest(int requestCode, JSONObject params) {
        startRequest(requestCode, params, isSilent(requestCode));
    }

    protected void startRequest(int requestCode, JSONObject params, boolean silent) {
        // Null params give a request whose data is null.
        String s = params != null ? params.toString() : null;

        final DIDRequest request = new DIDRequest(requestCode, s);
        startRequest(request, silent);
    }

    @DIDTrace
    protected void startRequest(DIDRequest request, boolean silent) {
        Log.d(TAG, String.format("startRequest(%s, %s)", request, silent ? "true" : "false"));

        // The network check comes first, so no request is queued or launched while offline;
        // reportNetworkError tells the caller instead.
        if (!DIDWebUtils.isConnected(mContext)) {
            Log.w(DIDLogger.tag(TAG), "No network connection available.");
            DIDWebUtils.reportNetworkError(mContext, request);
            return;
        }

        // Both the caller's flag and isSilent must hold. If silent is true but the code is not
        // silent, the request still goes to an activity.
        if (silent && isSilent(request.getRequestCode())) {
            // silent request
            if (!mIsBound) {
                // queue requests until bound
                mRequestQueue.add(request);
            } else {
                // service is already bound.  send new request to service
                mDIDService.handleRequest(request);
            }
        } else {
            // non-silent request
            Class<? extends FragmentActivity> activityToLaunch = determineActivityToLaunch(request);
            new DIDActivityLauncher(mContext, activityToLaunch).attemptLaunch(request);
        }
    }

    private Class<? extends FragmentActivity> determineActivityToLaunch(DIDRequest request) {
        // External providers get the social registration activity; everything else the light box activity.
        return DIDExternalFactory.isExternal(request.getRequestCode()) ? DIDSocialRegistrationActivity.class : DIDLightBoxActivity.class;
    }

    protected boolean isSilent(int requestCode) {
        // Requires mIsBinding; until it is set, every request goes to an activity.
        return mIsBinding && DIDWebUtils.isSilentRequest(requestCode);
    }

    protected void handleAdditionalAction(DIDAdditionalAction additionalAction) {
        if (additionalAction != null) {
            JSONObject payload = additionalAction.getInformation();
            int requestCode;
            if (additionalAction.isSSOLogin()) {
                // An SSO login uses code 519; any other additional action uses 516.
                requestCode = 519;
            } else {
                requestCode = 516;
            }

            // In do-not-disturb mode the request is saved with its own code, so an SSO login
            // keeps 519.
            if (!DIDSessionConfig.getDoNotDisturb()) {
                // Passes getInformation as params; isSilent then picks the route.
                startRequest(requestCode, additionalAction.getInformation());
            } else {
                // Save site request so it can be handled once doNotDisturb mode is disabled.
                DIDSessionConfig.setCanUseSiteRequest(new DIDRequest(requestCode, payload.toString()));
            }
        }
    }

    protected final ServiceConnection myConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its IBinder can be cast to the concrete binder.
            DIDService.SessionBinder binder = (DIDService.SessionBinder) service;
            mDIDService = binder.getService();

            // Set before draining the queue, so replayed requests take the handleRequest branch.
            // Otherwise they would be added back to the queue being iterated.
            mIsBound = true;

            if (mServiceConnection != null) {
                mServiceConnection.onServiceConnected();
            }

            // Replays in FIFO order. Each replay checks the network and isSilent again, so a
            // queued request can end up as a network error or in an activity.
            if (mRequestQueue != null && !mRequestQueue.isEmpty()) {
                Iterator<DIDRequest> iterator = mRequestQueue.iterator();
                while (iterator.hasNext()) {
                    startRequest(iterator.next(), true);
                    // Removed only after it has been handed on.
                    iterator.remove();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared and mDIDService keeps its reference; later silent requests
            // queue until the next connection.
            mIsBound = false;

            if (mServiceConnection != null) {
                mServiceConnection.onServiceDisconnected();
            }
        }
    };
}
