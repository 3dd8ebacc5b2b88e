/*
 * Runs a social login as an Android activity. It reads a DIDRequest from the launching intent,
 * lets the DIDExternal chosen by the request code fetch external account data, then submits that
 * data to GuestController.loginSocial. A clean success stores guest and authenticator data,
 * reports response code 3 and finishes. An error response, including one whose only errors are
 * PPU_MARKETING, has its request data rebuilt from the external profile and earlier request data,
 * and DIDLightBoxActivity is relaunched with it. Lifecycle calls are forwarded to the DIDExternal,
 * and a reachability listener ends the flow with code 7 when the network drops.
 */
package com.evtetec.id.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.evtetec.id.android.DIDActivityLauncher;
import com.evtetec.id.android.DIDAuthenticatorUtils;
import com.evtetec.id.android.DIDException;
import com.evtetec.id.android.DIDGuest;
import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.DIDReachability;
import com.evtetec.id.android.DIDRequest;
import com.evtetec.id.android.DIDResponse;
import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.DIDSessionDelegateManager;
import com.evtetec.id.android.DIDSessionManager;
import com.evtetec.id.android.DIDStateManager;
import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.DIDWebUtils;
import com.evtetec.id.android.R;
import com.evtetec.id.android.external.DIDExternal;
import com.evtetec.id.android.external.DIDExternalCallback;
import com.evtetec.id.android.external.DIDExternalData;
import com.evtetec.id.android.external.DIDExternalFactory;
import com.evtetec.id.android.gintonic.annotation.DIDTrace;
import com.evtetec.id.android.guestcontroller.GuestController;
import com.evtetec.id.android.guestcontroller.GuestControllerError;
import com.evtetec.id.android.guestcontroller.GuestControllerResponse;
import com.evtetec.id.android.localdata.DIDGuestDataStorageStrategy;
import com.evtetec.id.android.localdata.DIDGuestDataStorageStrategyFactory;
import com.evtetec.id.android.processor.DIDInternalElement;
import com.android.volley.VolleyError;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one social login attempt. Fields are filled in onCreate, initExternalLogin
 * and the network callbacks, and read across them, so the order of those steps matters.
 */
@DIDInternalElement
public class DIDSocialRegistrationActivity extends FragmentActivity implements DIDReachability.DIDReachabilityListener {

    private final static String TAG = DIDSocialRegistrationActivity.class.getSimpleName();

    /**
     * Key under which the launching intent must carry the parcelable DIDRequest; onCreate reads it
     * and the later methods use mRequest without a null check, so the extra is required.
     */
    static final String REQUEST_EXTRA_NAME = "com.evtetec.id.android.REQUEST";
    /**
     * Set to this activity in onCreate and passed to the singletons, the reachability helper and
     * the activity launcher.
     */
    private Context context;

    /**
     * The request being served: its request code picks the external provider and the
     * onActivityResult branch, and its request data is read for marketing and legal data and
     * rewritten before hand-off to LightBox.
     */
    private DIDRequest mRequest;

    /**
     * Created once by DIDExternalFactory in initExternalLogin; it stays null when the request code
     * has no provider, which is why every lifecycle forward checks it.
     */
    private DIDExternal mDIDExternal;

    /**
     * Filled by the onExternalData callback and read by loginSocial and handleSocialLoginError to
     * build the login input and the LightBox request data.
     */
    private DIDExternalData mDIDExternalData;

    /**
     * Progress indicator started before each network step and stopped when the flow hands off to
     * LightBox; onNetworkReachabilityChange also checks whether it is showing.
     */
    private DIDProgressDisplay progressTracking;

    /**
     * Obtained in initExternalLogin for the SSO namespace; the login callbacks write authenticator
     * data and guest JSON into it.
     */
    private DIDGuestDataStorageStrategy guestDataStorageStrategy;

    // Track to see if they might really be running a second Activity atop this one.
    private boolean willHandOffToLightBox = false;

    /**
     * Registered in onCreate and onResume, unregistered and set to null in onPause and onDestroy,
     * so onResume builds a fresh instance when the field is null.
     */
    private DIDReachability mDIDReachability = new DIDReachability();

    @DIDInternalElement
    @DIDTrace
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only the first, non-repeated back press tells the LightBox synchronization to prepare
        // the next page, the same call finishWithResult makes, before the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            DIDLightBoxInteractionLifecycle.getInstance().getLightBoxSynchronization().prepareToDisplayNextPage();
        }
        return super.onKeyDown(keyCode, event);
    }

    @DIDInternalElement
    @Override
    public void onNetworkReachabilityChange(final boolean isReachable) {
        // The flow ends only when the network is reported unreachable and either a progress
        // indicator is showing in a live context or DIDWebUtils.isConnected still reports a
        // connection; a reachable report is only logged.
        if ((!isReachable && DIDUtils.isContextAlive(context) && progressTracking.isProgressShowing())
                || (!isReachable && DIDWebUtils.isConnected(context))) {
            Log.w(DIDLogger.tag(TAG), "No network connection available.");
            // The value 7 is used both as the response code and as the exception's code.
            DIDResponse response = new DIDResponse(7, mRequest, new DIDException(7));
            finishWithResult(response);
        } else {
            Log.d(TAG,"DIDSocialRegistrationActivity reports that everything's fine on the connection front");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"DIDSocialRegistrationActivity.onCreate() called");
        super.onCreate(savedInstanceState);
        context = this;
        // Must be read before configureLayout and initExternalLogin, since initExternalLogin takes
        // the provider from this request's code.
        mRequest = getIntent().getParcelableExtra(REQUEST_EXTRA_NAME);
        progressTracking = new DIDProgressDisplay(this);
        // Registered here and again in onResume, so network changes are reported from creation on.
        mDIDReachability.registerContext(context, this);
        configureLayout();
        initExternalLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(DIDLogger.tag(TAG), "onResume() " + mRequest.toString());
        // onPause clears this field after unregistering, so a new listener is needed each time the
        // activity comes back.
        if (mDIDReachability == null) {
            mDIDReachability = new DIDReachability();
        }
        // Re-registers on each resume to pair with the unregister in onPause.
        mDIDReachability.registerContext(context, this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the provider write its own state into the same bundle as the activity.
        if (mDIDExternal != null) {
            mDIDExternal.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(DIDLogger.tag(TAG), "onStart()");
        if (mDIDExternal != null) {
            mDIDExternal.onStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(DIDLogger.tag(TAG), "onPause()");
        if (mDIDExternal != null) {
            mDIDExternal.onPause();
        }
        // Unregistering on pause stops network reports while the activity is not in the
        // foreground.
        if (mDIDReachability != null) {
            mDIDReachability.unregisterContext(this);
            mDIDReachability = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(DIDLogger.tag(TAG), "onStop()");
        if (mDIDExternal != null) {
            mDIDExternal.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(DIDLogger.tag(TAG), "onDestroy()");
        if (mDIDExternal != null) {
            mDIDExternal.onDestroy();
        }
        // The field may already be null because onPause cleared it.
        if (mDIDReachability != null) {
            mDIDReachability.unregisterContext(this);
            mDIDReachability = null;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        Log.d(TAG, "Calling DIDSocialRegistrationActivity.onActivityResult()");
        super.onActivityResult(requestCode, resultCode, intent);
        // Switches on mRequest's code, not on the requestCode argument; with request code 768
        // every returned result goes to processFacebookLoginRequest, whichever activity sent it.
        switch(mRequest.getRequestCode()) {
            // Facebook login
            case 768:
                processFacebookLoginRequest(requestCode, resultCode, intent);
                break;
            // Google login
            case 769:
                processGoogleLoginRequest(requestCode, resultCode, intent);
                break;
            default:
                // Any other request code ends the flow with the raw resultCode as response code.
                DIDResponse response = new DIDResponse(resultCode, mRequest);
                finishWithResult(response);
                break;
        }
    }

    private void processFacebookLoginRequest(int requestCode, int resultCode, Intent intent) {
        // Every result is forwarded to the provider first; a result that is not cancelled stops
        // here, so the flow continues only through the provider's callback.
        if (mDIDExternal != null) {
            mDIDExternal.onActivityResult(requestCode, resultCode, intent);
        }
        // If the result was cancelled, respond in kind.
        if (resultCode == RESULT_CANCELED) {
            // If we're not managing to hand off to the LightBox, drop the action we may have set.
            if (!willHandOffToLightBox) {
                // The one-shot action is kept when handleSocialLoginError has already flagged a
                // hand-off to LightBox.
                DIDSessionManager.sharedInstance(context).setOneShotLoginSuccessAction(null);
            }
            DIDResponse response = new DIDResponse(RESULT_CANCELED, mRequest);
            finishWithResult(response);
            return;
        }
    }

    private void processGoogleLoginRequest(int requestCode, int resultCode, Intent intent) {
        // Only request code 9000 with RESULT_OK is forwarded to the provider; any other pair
        // finishes with resultCode as response code, so a cancel (RESULT_CANCELED, 0) reports code
        // 0.
        if ((requestCode != 9000 || resultCode != RESULT_OK)) {
            // If we're not managing to hand off to the LightBox, drop the action we may have set.
            if (!willHandOffToLightBox) {
                DIDSessionManager.sharedInstance(context).setOneShotLoginSuccessAction(null);
            }
            DIDResponse response = new DIDResponse(resultCode, mRequest);
            finishWithResult(response);
            return;
        } else {
            if (mDIDExternal != null) {
                mDIDExternal.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    private void configureLayout() {
        // setTheme must run before setContentView for the theme to apply to the inflated layout.
        if (DIDSessionConfig.isStatusBarHidden()) {
            setTheme(R.style.DisneyIDTheme_NoStatusBar);
        }
        setContentView(R.layout.did_activity_layout);
        ImageView didBackground = (ImageView) findViewById(R.id.did_background);
        // The background bitmap is wrapped in a drawable that repeats only horizontally.
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.did_background);
        BitmapDrawable fd = new BitmapDrawable(getResources(), b);
        fd.setTileModeX(Shader.TileMode.REPEAT);
        // setBackground exists from API 16; older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            didBackground.setBackground(fd);
        } else {
            didBackground.setBackgroundDrawable(fd);
        }
    }

    private void initExternalLogin() {
        Log.d(DIDLogger.tag(TAG), "initExternalLogin()");
        // Set first so the storage strategy exists before any login callback writes to it.
        guestDataStorageStrategy = DIDGuestDataStorageStrategyFactory.getGuestDataStorageStrategy(this, DIDSessionConfig.getSSONamespace());
        // A provider is created only once; on later calls the existing one is reused.
        if (mDIDExternal == null) {
            int requestCode = mRequest.getRequestCode();
            mDIDExternal = DIDExternalFactory.createExternal(requestCode);
            // If mDIDExternal is still null then the requestCode was not a valid External login
            if (mDIDExternal == null) {
                DIDResponse response = new DIDResponse(-1, mRequest);
                finishWithResult(response);
                return;
            }
            mDIDExternal.setContext(context);
            // When the provider's check fails the method returns before progress starts, before a
            // callback is set and before external data is requested, and no response is sent here.
            if (!mDIDExternal.check()) {
                return;
            }
        }
        mDIDExternal.onResume();
        progressTracking.startProgress();
        // The callback has to be set before getExternalData below so the results reach it.
        mDIDExternal.setCallback(new DIDExternalCallback() {
            @Override
            public void onExternalData(final DIDExternalData externalData) {
                Log.d(TAG, "Successfully retrieved external data, calling loginSocial()");
                // Stored so loginSocial and, on error, handleSocialLoginError can read the
                // external account data.
                mDIDExternalData = externalData;
                loginSocial();
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Cancelled attempt to retrieve external data");

                // We are sending the response, so just drop the one-shot action.
                DIDSessionManager.sharedInstance(context).setOneShotLoginSuccessAction(null);
                finishWithResult(new DIDResponse(RESULT_CANCELED, mRequest));
            }

            @Override
            public void onError(DIDException error) {
                Log.d(TAG, "Error trying to retrieve external data");
                // An error ends the flow with -1 and the provider's exception attached; unlike
                // onCancel it leaves the one-shot action in place.
                finishWithResult(new DIDResponse(-1, mRequest, error));
            }
        });
        // This should put us on our way to getting the external data
        mDIDExternal.getExternalData();
    }

    /**
     * Prepares the LightBox's next page, sends the response to the registered delegates, sets the
     * activity result from the response code and finishes; setResult must precede finish for the
     * caller to receive it.
     */
    private void finishWithResult(DIDResponse response) {
        DIDLightBoxInteractionLifecycle.getInstance().getLightBoxSynchronization().prepareToDisplayNextPage();
        DIDSessionDelegateManager.getInstance(context).sendResponse(response);
        setResult(response.getResponseCode(), getIntent());
        finish();
    }

    private void loginSocial() {
        // Without external data there is nothing to log in with, so the flow ends with -1.
        if (mDIDExternalData == null) {
            finishWithResult(new DIDResponse(-1, mRequest));
            return;
        } else {
            progressTracking.startProgress();
            final DIDStateManager stateManager = DIDStateManager.getInstance(context);
            // The current session ids are sent as request headers.
            Map<String, String> headers = stateManager.getCurrentSessionIds();
            // Each markServiceCallStart is paired with a trackServiceEnd in the finally block of
            // whichever callback runs, with this start time giving the call's duration.
            stateManager.markServiceCallStart();
            final long serviceCallStartTime = System.currentTimeMillis();
            GuestController.loginSocial(this, headers, mDIDExternalData.getLoginInput(), new GuestController.GuestControllerListener() {
                @Override
                public void onResponse(final GuestControllerResponse response) {
                    Log.d(TAG, "about to handle onResponse() callback for call to GuestController's loginSocial()");
                    String errorCodes = null;
                    String keyCategory = null;
                    // success starts true and is overwritten only when the response carries an
                    // error, so a clean response is tracked as a success.
                    boolean success = true;

                    try {
                        if (response.hasError()) {
                            errorCodes = response.getErrorCodes();
                            success = response.isSuccess();
                            keyCategory = response.getError().getKeyCategory();
                        }

                        // A clean success needs both data and no error; anything else falls
                        // through to the error handling below.
                        if (response.hasData() && !response.hasError()) {
                            try {
                                DIDGuest.getInstance().update(response.getData());
                            } catch (DIDGuest.GuestException e) {
                                DIDLogger.logException(TAG, e);
                            }
                            // Authenticator data and guest JSON are persisted before the response
                            // is sent.
                            guestDataStorageStrategy.setData(DIDAuthenticatorUtils.createAuthenticatorData());
                            guestDataStorageStrategy.setGuestData(DIDGuest.getInstance().getGuestJSON().toString());
                            DIDResponse didResponse = new DIDResponse(3, mRequest);
                            // finish() only requests the end, so the one-shot action, social
                            // synchronization and marketing update below still run after the
                            // response is sent.
                            finishWithResult(didResponse);

                            // Now we can fire off any relevant one-shot actions.
                            DIDSessionManager.sharedInstance(context).fireOneShotLoginSuccessAction();
                            // And handle Social Synchronization if so inclined.
                            DIDLightBoxInteractionLifecycle.getInstance().getLightBoxSynchronization().handleSocialSynchronization();
                            // May start another network request, the marketing update, after this
                            // activity has begun finishing.
                            updateGuestProfileWithMarketingData();
                            return;
                        }
                        if (response.hasError() && response.getError().hasErrors()) {
                            success = response.isSuccess();
                            // now check to see if there was no marketing selection.
                            boolean justMade5219StatusCode = true;
                            List<GuestControllerResponse.GCError> errors = response.getError().getErrors();
                            for (GuestControllerResponse.GCError error : errors) {
                                if (!error.hasCode() || !error.getCode().equals("PPU_MARKETING")) {
                                    justMade5219StatusCode = false;
                                    break;
                                }
                            }

                            // In this case the guest is logged in and the delegates get code 3
                            // without the activity finishing; execution then continues to
                            // handleSocialLoginError, so LightBox is still launched.
                            if (justMade5219StatusCode) {
                                // note that we actually log them in
                                try {
                                    DIDGuest.getInstance().update(response.getData());
                                } catch (DIDGuest.GuestException e) {
                                    DIDLogger.logException(TAG, e);
                                }

                                // Only guest data is stored here, not authenticator data as on the
                                // clean path.
                                guestDataStorageStrategy.setGuestData(DIDGuest.getInstance().getGuestJSON().toString());
                                DIDResponse didResponse = new DIDResponse(3, mRequest);
                                // send out the response to the registered delegates.
                                DIDSessionDelegateManager.getInstance(context).sendResponse(didResponse);

                                // And fire off the one-shot action.
                                DIDSessionManager.sharedInstance(context).fireOneShotLoginSuccessAction();

                                updateGuestProfileWithMarketingData();
                            }
                        }
                        // Reached for any response that was not a clean success: one with an
                        // error, or one with no data.
                        handleSocialLoginError(response.getRaw(), response.getStatusCode(), response.getHeaders());
                    } catch (Exception e) {
                        // The isFinishing guard avoids a second finishWithResult when the flow had
                        // already finished before the exception, for example on the success path.
                        DIDLogger.logException(TAG, e);
                        // A failure before the flow ended ends it as failed, so the caller does not wait.
                        if (!isFinishing()) finishWithResult(new DIDResponse(-1, mRequest));
                    } finally {
                        // The finally block runs even after the early return, so each response is
                        // tracked exactly once.
                        stateManager.trackServiceEnd("event:login:social:namespace", serviceCallStartTime, success, errorCodes, keyCategory);
                    }
                }

                @Override
                public void onErrorResponse(final VolleyError volleyError) {
                    Log.d(TAG, "about to handle onErrorResponse() callback for call to GuestController's loginSocial()");
                    String errorCodes = null;
                    String keyCategory = null;
                    // An error callback is tracked as a failure unless a parsed error response
                    // says otherwise.
                    boolean success = false;

                    try {
                        // Three outcomes are handled here. A GuestControllerError with a parsed
                        // response uses it. Another error with a network response uses that
                        // response's status and headers. Anything else is reported as status 400
                        // with no headers.
                        if (volleyError != null && volleyError instanceof GuestControllerError && ((GuestControllerError) volleyError).getResponse() != null) {
                            // The cast is safe because the instanceof test above already passed.
                            GuestControllerError error = (GuestControllerError) volleyError;
                            if (error.getResponse() != null && error.getResponse().hasError()) {
                                errorCodes = error.getResponse().getErrorCodes();
                                success = error.getResponse().isSuccess();
                                if (error.getResponse().getError() != null) {
                                    keyCategory = error.getResponse().getError().getKeyCategory();
                                }
                            }
                            Log.d(TAG,"The social login error's key category: " + keyCategory);
                            // Passes the parsed raw body with its status and headers to LightBox.
                            handleSocialLoginError(error.getResponse().getRaw(), error.getResponse().getStatusCode(), error.getResponse().getHeaders());

                        } else if (volleyError != null && volleyError.networkResponse != null) {
                            // No parsed body is available here, so only status and headers are
                            // passed.
                            handleSocialLoginError(null, volleyError.networkResponse.statusCode, volleyError.networkResponse.headers);
                        } else {
                            handleSocialLoginError(null, 400, null);
                        }
                    } catch (Exception e) {
                        DIDLogger.logException(TAG, e);
                        // Same guard as in onResponse, so a flow that has already ended is not
                        // finished twice.
                        if (!isFinishing()) finishWithResult(new DIDResponse(-1, mRequest));
                    } finally {
                        stateManager.trackServiceEnd("event:login:social:namespace", serviceCallStartTime, success, errorCodes, keyCategory);
                    }
                }
            });
        }
    }


    /**
     * Runs only when the request data is nonempty JSON with a marketing key, and sends only that
     * value; request data {"marketing":M,"legalAssertions":L} leads to an update with
     * {"marketing":M}.
     */
    private void updateGuestProfileWithMarketingData() {
        if (!DIDUtils.isNullOrEmpty(mRequest.getRequestData()))
            try {
                JSONObject requestData = new JSONObject(mRequest.getRequestData());
                if (DIDUtils.hasKey(requestData, "marketing")) {
                    JSONObject marketingData = new JSONObject();
                    marketingData.put("marketing", requestData.get("marketing"));
                    // Sets result code 3 again on the intent before the update request is started.
                    setResult(3, getIntent());
                    updateGuestMarketing(marketingData);
                }
            } catch (JSONException e) {
                // Unparsable request data is logged and no marketing update is sent.
                DIDLogger.logException(TAG, e);
            }
    }


    /**
     * Builds the JSON that LightBox needs to continue the registration: server response, status,
     * headers, the earlier legal and marketing data, the external profile and token, and
     * optionalConfigs.
     */
    private void handleSocialLoginError(final JSONObject response, final int status, final Map<String, String> headers) {
        // Set first so later cancelled results in processFacebookLoginRequest or
        // processGoogleLoginRequest keep the one-shot action.
        willHandOffToLightBox = true;
        progressTracking.stopProgress();
        Log.d(TAG, "handleSocialLoginError called()");
        // When the context is no longer alive nothing is built or launched and no response is
        // sent.
        if (DIDUtils.isContextAlive(context)) {
            JSONObject requestData = new JSONObject();
            try {
                // org.json removes a key when put with a null value, so a null response leaves no
                // response key.
                requestData.put("response", response);
                requestData.put("status", status);
                if (headers != null) {
                    requestData.put("headers", new JSONObject(headers));
                }

                JSONObject userProfile = new JSONObject();
                // legalAssertions and marketing are carried over from the earlier request data
                // when present.
                if(!DIDUtils.isNullOrEmpty(mRequest.getRequestData())) {
                    JSONObject previousRequestData = new JSONObject(mRequest.getRequestData());
                    if(DIDUtils.hasKey(previousRequestData, "legalAssertions")) {
                        userProfile.put("legalAssertions", previousRequestData.get("legalAssertions"));
                    }
                    if (DIDUtils.hasKey(previousRequestData, "marketing")) {
                        userProfile.put("marketing", previousRequestData.get("marketing"));
                    }
                }
                // mDIDExternalData was set before loginSocial ran, so it is present when this is
                // reached from the login callbacks.
                userProfile.put("profile", mDIDExternalData.getProfileJSON());
                requestData.put("userProfile", userProfile);
                requestData.put("namespace", mDIDExternalData.getNamespace());
                requestData.put("externalToken", mDIDExternalData.getExternalToken());
                requestData.put("externalId", mDIDExternalData.getExternalId());
                // At the top level externalDisplayName takes the email, while in the third-party
                // object below it takes the display name.
                requestData.put("externalDisplayName", mDIDExternalData.getEmail());

                JSONObject thirdParty = new JSONObject();
                thirdParty.put("externalId", mDIDExternalData.getExternalId());
                thirdParty.put("externalDisplayName", mDIDExternalData.getDisplayName());
                thirdParty.put("externalToken", mDIDExternalData.getExternalToken());
                // The third-party object is stored under a key equal to the namespace value, so
                // the key differs per provider.
                requestData.put(mDIDExternalData.getNamespace(), thirdParty);

                // optionalConfigs is copied when present; when missing it is only logged and the
                // rest of the data is still sent.
                JSONObject oc = DIDUtils.isNullOrEmpty(mRequest.getRequestData()) ? new JSONObject() : new JSONObject(mRequest.getRequestData());
                if (oc.has("optionalConfigs")) {
                    requestData.put("optionalConfigs", oc.get("optionalConfigs"));
                } else {
                    Log.e(TAG, "PANIC: optionalConfigs missing: " + oc);
                }
                // Only the keys are logged; the data holds the external token.
                Log.v(TAG, "requestData keys: " + requestData.names());
            } catch (JSONException e) {
                // On a JSON exception the partly filled requestData is still used below.
                DIDLogger.logException(TAG, e);
            }

            // Overwrites the request data, so LightBox receives the built JSON and any later read
            // of mRequest in this activity sees it too.
            mRequest.setRequestData(requestData.toString());
            // runOnUiThread runs the launch at once when already on the UI thread and posts it
            // otherwise.
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(TAG, "Handling a social registration error. Need to open up an instance of LightBox!");
                    // The activity is hidden rather than finished and stays alive beneath
                    // LightBox.
                    DIDSocialRegistrationActivity.this.setVisible(false);
                    // Relaunch LightBox with the constructed json
                    new DIDActivityLauncher(context, DIDLightBoxActivity.class).attemptLaunch(mRequest);
                }
            });
        }
    }

    /**
     * Sends the marketing selection as a guest update, tracked under its own service event and
     * paired start time.
     */
    private void updateGuestMarketing(final JSONObject data) {
        progressTracking.startProgress();
        final DIDStateManager stateManager = DIDStateManager.getInstance(context);
        stateManager.markServiceCallStart();
        final long serviceCallStartTime = System.currentTimeMillis();
        Map<String, String> headers = stateManager.getCurrentSessionIds();
        GuestController.GuestControllerListener updateGuestListener = new GuestController.GuestControllerListener() {
            @Override
            public void onResponse(final GuestControllerResponse response) {
                String errorCodes = null;
                String keyCategory = null;
                // Unlike loginSocial, success comes straight from the response whether or not it
                // has an error.
                boolean success = response.isSuccess();

                try {
                    // Error codes are recorded and the guest data saved only when the response
                    // carries data.
                    if (response.hasData()) {
                        if (response.hasError()) {
                            errorCodes = response.getErrorCodes();
                            if (response.getError() != null) {
                                keyCategory = response.getError().getKeyCategory();
                            }
                        }

                        try {
                            DIDGuest.getInstance().update(response.getData());
                        } catch (DIDGuest.GuestException e) {
                            DIDLogger.logException(TAG, e);
                        }
                        guestDataStorageStrategy.setGuestData(DIDGuest.getInstance().getGuestJSON().toString());
                    }
                } catch (Exception e) {
                    DIDLogger.logException(TAG, e);
                } finally {
                    stateManager.trackServiceEnd("event:update:guest:marketing", serviceCallStartTime, success, errorCodes, keyCategory);
                }
            }

            @Override
            public void onErrorResponse(final VolleyError error) {
                String errorCodes = null;
                String keyCategory = null;
                boolean success = false;

                // Tracking fields are filled only from a GuestControllerError with a parsed
                // response that has an error.
                if (error != null && error instanceof GuestControllerError && ((GuestControllerError) error).getResponse() != null && ((GuestControllerError) error).getResponse().hasError()) {
                    success = ((GuestControllerError) error).getResponse().isSuccess();
                    errorCodes = ((GuestControllerError) error).getResponse().getErrorCodes();
                    if (((GuestControllerError) error).getResponse().getError() != null) {
                        keyCategory = ((GuestControllerError) error).getResponse().getError().getKeyCategory();
                    }
                }

                stateManager.trackServiceEnd("event:update:guest:marketing", serviceCallStartTime, success, errorCodes, keyCategory);

                // On error the activity finishes directly, with no response to the delegates; a
                // successful update does not finish it here.
                finish();
            }
        };

        // Sends {"marketing": value} with the current session ids as headers.
        GuestController.updateGuest(context, headers, data, updateGuestListener);
    }
}
