/*
 * Connects a LightBox web page, shown in a DIDWebView, to the native session layer. The page data
 * is fetched through a Volley queue that sends the headers from the previous response. The page is
 * then either loaded fresh or, when the response is not modified, reused. Once the JavaScript
 * bridge reports ready, the pending DIDRequest's code picks which page to show. Bridge and web
 * view callbacks become DIDResponse objects handed to the bridge owner. The shared madeRequest
 * flag records whether a request page is active, and it decides whether handleRequest or the READY
 * page comes next. cleanUp stops the queue and detaches the bridge.
 */
package com.evtetec.id.android.activities;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.evtetec.id.android.DIDException;
import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.DIDRequest;
import com.evtetec.id.android.DIDResponse;
import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.DIDSessionDelegateManager;
import com.evtetec.id.android.DIDSessionManager;
import com.evtetec.id.android.DIDStateManager;
import com.evtetec.id.android.DIDWebUtils;
import com.evtetec.id.android.external.DIDExternalUtils;
import com.evtetec.id.android.gintonic.annotation.DIDTrace;
import com.evtetec.id.android.localdata.sso.DIDSSOLoginManager;
import com.evtetec.id.android.localdata.sso.DIDSSOLoginManagerDelegate;
import com.evtetec.id.android.processor.DIDInternalElement;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the bridge's and web view's coordination target, so every JavaScript or page event
 * ends up in one of the overridden methods below.
 */
@DIDInternalElement
class DIDLightBoxInteraction implements DIDLightBoxInteractionStatus, DIDLightBoxSynchronization,
        DIDLightBoxBridge.Coordination, DIDWebView.Coordination {

    public static final String DID_NATIVE_TO_WEB = "didNativeToWeb";
    /**
     * JavaScript name under which the bridge is exposed to the page; cleanUp passes the same name
     * so the interface can be removed.
     */
    public static final String DID_WEB_TO_NATIVE = "didWebToNative";
    /**
     * Tag put on every page-data request, so a new fetch or cleanUp can drop any outstanding ones
     * with cancelAll.
     */
    private static final String VOLLEY_WEB_VIEW_TAG = "WEB_VIEW";


    private static final String TAG = DIDLightBoxInteraction.class.getSimpleName();
    /**
     * 15 minutes, that is 900000 ms; a load at least this old counts as stale.
     */
    private static final long LIGHTBOX_RELOAD_TIME_THRESHOLD = TimeUnit.MINUTES.toMillis(15);

    /**
     * Starts as a DIDNullWebViewBridgeOwner so that callbacks arriving before setBridgeOwner still
     * have a non-null target.
     */
    private DIDWebViewBridgeOwner mCallback = new DIDNullWebViewBridgeOwner();
    private DIDContextMonitor contextMonitor;
    private DIDLightBoxBridge bridgeToLightBox;
    private DIDWebView webView;
    private RequestQueue webViewLoadRequests;

    private DIDRequest mRequest;
    private DIDResponse mResponse;

    /**
     * Starts empty and is replaced by the headers of each successful page-data response, which go
     * out with the next fetch.
     */
    private Map<String, String> existingHeaders = new HashMap<String, String>();

    /**
     * True while a request page has been shown and not yet resolved. It is cleared by logout,
     * sync, external login, cancel, the READY page and stale-page detection.
     */
    private volatile boolean madeRequest = false;
    /**
     * Null until the first successful fetch; a null value always forces a reload query.
     */
    private Long dateWebViewLastLoaded;
    private DIDSSOLoginManagerDelegate didssoLoginManagerDelegate;

    /**
     * The order matters: the bridge gets the web view for outgoing calls before the web view
     * exposes the bridge to JavaScript, and the cache is set from the application context.
     */
    protected DIDLightBoxInteraction(Context context) {
        contextMonitor = new DIDContextMonitor(context);
        DIDWebCacheManager.setCache(context.getApplicationContext());
        bridgeToLightBox = new DIDLightBoxBridge(contextMonitor.getCurrentContext(), this);
        webView = new DIDWebView(contextMonitor.getCurrentContext(), this);
        bridgeToLightBox.setWebCommunication(webView);
        webView.addJavascriptInterface(bridgeToLightBox, DID_WEB_TO_NATIVE);

        webViewLoadRequests = Volley.newRequestQueue(contextMonitor.getCurrentContext());
        didssoLoginManagerDelegate = new DIDSSOLoginManager(contextMonitor.getCurrentContext());
    }

    protected void triggerWebViewLoad() {
        Log.d(DIDLogger.tag(TAG), "triggerWebViewLoad() called");
        // Returns without fetching when offline, so nothing is loaded until a later trigger or
        // onResume.
        if (!DIDWebUtils.isConnected(contextMonitor.getCurrentContext())) {
            Log.i(DIDLogger.tag(TAG), "We didn't have an internet connection when we created " +
                    "DIDLightBoxInteraction, so we shouldn't try to load LightBox.");
            return;
        }

        if (isLightBoxReloadQueryRequired()) {
            Log.i(DIDLogger.tag(TAG),
                    "The page might be out of date, we need to request information from LightBox");
            // Holds the current context until bridgeReady or a failed fetch calls
            // allowContextSwitch.
            contextMonitor.preventContextSwitch();
            requestLightBoxPageData();
        }
    }

    protected void updateContext(Context context) {
        Log.d(DIDLogger.tag(TAG), "context was updated");
        contextMonitor.updateContext(context);
    }

    @Override
    @DIDInternalElement
    public void onPageStarted(String url) {
        Log.d(DIDLogger.tag(TAG), "onPageStarted() " + url);
        mCallback.onPageStarted();
    }

    @Override
    @DIDInternalElement
    public void onPageFinished(String url) {
        Log.d(DIDLogger.tag(TAG), "onPageFinished() " + url);

        // The URL is stored only when the bridge is ready, but the bridge script is injected after
        // every finished page.
        if (isLightBoxBridgeReady()) {
            webView.attemptUrlStore(url);
        }

        bridgeToLightBox.bridgeInject();
    }

    @Override
    @DIDInternalElement
    public void onReceivedError(int errorCode) {
        // The same error code becomes both the response code and the exception, and the owner gets
        // onResponse followed by onFinish.
        mResponse = new DIDResponse(errorCode, mRequest, new DIDException(errorCode));
        mCallback.onResponse(mResponse);
        mCallback.onFinish(mResponse);
    }

    protected void setBridgeOwner(DIDWebViewBridgeOwner callback) {
        mCallback = callback;
        // Keeps the web view reporting to the same owner as this class.
        webView.updateCallback(mCallback);
    }

    protected void onResume(DIDRequest pendingRequest) {
        // The request is stored first, so a later bridgeReady or handleRequest works on it even if
        // nothing is shown now.
        mRequest = pendingRequest;

        // Only one branch runs: wait while loading, refetch when the bridge is not ready or the
        // page is stale, else show the request page unless one is already active.
        if (isWebViewLoading()) {
            Log.i(DIDLogger.tag(TAG),
                    "web view is loading, so we can't handle requests and we shouldn't attempt to load LB again");
        } else if (!isLightBoxBridgeReady() || isLightBoxReloadQueryRequired()) {
            Log.i(DIDLogger.tag(TAG), "Bad bridge connection or stale data, need to reload LB");
            requestLightBoxPageData();
        } else if (!hasMadeRequest()) {
                handleRequest();
        }
    }

    protected boolean isWebViewLoading() {
        return webView.isLoading();
    }

    protected boolean isLightBoxBridgeReady() {
        final boolean rc = bridgeToLightBox.isReady();
        Log.d(TAG, String.format("isLightBoxBridgeReady: %s", rc ? "YES" : "NO"));
        return rc;
    }

    /**
     * Returns true when the page was never loaded, is stale, or is neither loading nor
     * bridge-ready. Example: loaded 16 minutes ago gives true and clears madeRequest as a side
     * effect. Loaded 10 minutes ago with a ready bridge gives false.
     */
    private boolean isLightBoxReloadQueryRequired() {
        if (dateWebViewLastLoaded == null) {
            return true;
        }

        if (getTimeElapsedSinceLastWebViewLoad() >= LIGHTBOX_RELOAD_TIME_THRESHOLD) {
            Log.d(TAG, "isLightBoxReloadQueryRequired() detected LB reload required.");
            madeRequest = false;
            return true;
        }

        return !(isWebViewLoading() || bridgeToLightBox.isReady());
    }

    private long getTimeElapsedSinceLastWebViewLoad() {
        // Only called after the null check in isLightBoxReloadQueryRequired. The logged seconds
        // are truncated, so 90500 ms shows as 90.
        final long offset = System.currentTimeMillis() - dateWebViewLastLoaded;
        Log.i(DIDLogger.tag(TAG), "Time since last web view load: " + offset / 1000 + " seconds");
        return offset;
    }

    private void requestLightBoxPageData() {
        // Drops any earlier fetch so only the newest response updates the headers and the page.
        webViewLoadRequests.cancelAll(VOLLEY_WEB_VIEW_TAG);

        DIDWebViewLoadRequest webViewLoadRequest = new DIDWebViewLoadRequest(getLightBoxUrl(), existingHeaders,
                new Response.Listener<DIDWebViewLoadResponse>() {
                    @Override
                    public void onResponse(DIDWebViewLoadResponse response) {
                        // The timestamp is set for both modified and unmodified responses, so a
                        // not-modified reply also restarts the 15-minute clock.
                        dateWebViewLastLoaded = System.currentTimeMillis();
                        existingHeaders = response.getResponseHeaders();
                        if (response.isModified()) {
                            Log.i(DIDLogger.tag(TAG), "The response was modified, need to reload page");
                            loadLightBoxPage(response.getPayload());
                        }
                        else {
                            Log.i(DIDLogger.tag(TAG), "A 304 was returned, we can safely reuse the existing page.");
                            webView.reuseExistingPage();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "The request did not complete successfully.", error);
                        // bridgeReady will not come after a failed fetch, so the context lock is
                        // released here before the error is reported.
                        contextMonitor.allowContextSwitch();
                        // -6: the page data could not be fetched
                        onReceivedError(-6);
                    }
                });
        webViewLoadRequest.setTag(VOLLEY_WEB_VIEW_TAG);
        webViewLoadRequests.add(webViewLoadRequest);
    }

    private void loadLightBoxPage(String pageData) {
        // Stops the current load and resets the bridge so the previous page's bridge state does
        // not carry into the new one.
        webView.stopLoading();
        bridgeToLightBox.resetBridge();

        dateWebViewLastLoaded = System.currentTimeMillis();
        webView.loadPageFromExistingData(getLightBoxUrl(), pageData);
    }

    private String getLightBoxUrl() {
        Log.i(DIDLogger.tag(TAG), "getLightBoxUrl() called");
        // Joins the configured base URL, the supported-externals query and the current state
        // parameter with "&", reading the current context each time.
        return DIDSessionConfig.getLBBaseUrl()
                + "&" + DIDExternalUtils.getSupportedExternalsQuery(contextMonitor.getCurrentContext())
                + "&" + DIDStateManager.getInstance(contextMonitor.getCurrentContext()).getCurrentStateQueryParam();
    }

    @DIDTrace
    protected void handleRequest() {
        // Requires a non-null mRequest, which onResume sets.
        Log.i(DIDLogger.tag(TAG), "handleRequest() : " + mRequest.toString());
        // Codes 256 to 265 each map to one page, and 260 and 261 send no request data. 516 and 519
        // both open PPU, and 768 and 769 both open the social-login exception handler. Any other
        // code is only logged.
        switch (mRequest.getRequestCode()) {
            case 256:
                bridgeToLightBox.showPage(DIDLightBoxPageName.LOGIN, mRequest.getRequestData());
                break;
            case 257:
                bridgeToLightBox.showPage(DIDLightBoxPageName.REAUTH, mRequest.getRequestData());
                break;
            case 258:
                bridgeToLightBox.showPage(DIDLightBoxPageName.UPDATE_PROFILE, mRequest.getRequestData());
                break;
            case 259:
                bridgeToLightBox.showPage(DIDLightBoxPageName.CREATE_PROFILE, mRequest.getRequestData());
                break;
            case 260:
                bridgeToLightBox.showPage(DIDLightBoxPageName.FORGOT_USERNAME);
                break;
            case 261:
                bridgeToLightBox.showPage(DIDLightBoxPageName.FORGOT_PASSWORD);
                break;
            case 262:
                bridgeToLightBox.showPage(DIDLightBoxPageName.UPDATE_DISPLAYNAME, mRequest.getRequestData());
                break;
            case 263:
                bridgeToLightBox.showPage(DIDLightBoxPageName.NEWSLETTERS, mRequest.getRequestData());
                break;
            case 264:
                bridgeToLightBox.showPage(DIDLightBoxPageName.SOCIAL_REGISTRATION, mRequest.getRequestData());
                break;
            case 265:
                bridgeToLightBox.showPage(DIDLightBoxPageName.REQUEST_ACTIVITY, mRequest.getRequestData());
                break;
            case 516:
            case 519:
                bridgeToLightBox.showPage(DIDLightBoxPageName.PPU, mRequest.getRequestData());
                break;
            case 768:
            case 769:
                bridgeToLightBox.showPage(DIDLightBoxPageName.SOCIAL_LOGIN_EXCEPTION_HANDLER, mRequest.getRequestData());
                break;
            default:
                Log.e(DIDLogger.tag(TAG), "Invalid request");
                break;
        }

        // Runs even after an invalid code; the request counts as active unless the bridge is
        // handling a social interaction.
        if (!bridgeToLightBox.isHandlingSocialInteraction()) {
            madeRequest = true;
            Log.e(TAG, "******** Request ACTIVE");
        }
    }

    @Override
    @DIDInternalElement
    public void bridgeReady() {
        contextMonitor.allowContextSwitch();
        mCallback.onReady();
        // After the bridge comes up, the READY page is shown only when no request page is active
        // and no social interaction is running.
        if (!hasMadeRequest() && !bridgeToLightBox.isHandlingSocialInteraction()) {
            prepareToDisplayNextPage();
        }
    }

    @Override
    @DIDInternalElement
    public void handleLogout() {
        // The session is logged out before the bridge is synced and the flag cleared.
        DIDSessionManager.sharedInstance(contextMonitor.getCurrentContext()).logout();

        Log.i(DIDLogger.tag(TAG), "handleLogout() called.");
        bridgeToLightBox.sync();
        madeRequest = false;
        Log.e(TAG, "******** Request INACTIVE");

        // When no request was ever given, a request with code -1 is created so the code 34
        // response still carries one.
        if (mRequest == null) mRequest = new DIDRequest(-1);

        mResponse = new DIDResponse(34, mRequest);
        mCallback.onResponse(mResponse);
    }

    @Override
    @DIDInternalElement
    public void showLoader(boolean shouldShow) {
        Log.d(DIDLogger.tag(TAG), "showLoader(" + shouldShow + ") called.");
        mCallback.showLoader(shouldShow);
    }

    @Override
    @DIDInternalElement
    public void setCloseBehavior(boolean showCloseButton, boolean preventCloseEvent) {
        Log.d(DIDLogger.tag(TAG), "showClose(" + showCloseButton + ", " + preventCloseEvent + ") called.");
        mCallback.showClose(showCloseButton, preventCloseEvent);
    }

    @Override
    @DIDInternalElement
    public void close() {
        Log.d(DIDLogger.tag(TAG), "close() called.");
        // Finishes with whatever response was last stored, which is null if nothing has set one
        // yet.
        mCallback.onFinish(mResponse);
    }

    @Override
    @DIDInternalElement
    public void loginSuccess() {
        Log.d(DIDLogger.tag(TAG), "loginSuccess() called.");
        DIDSessionManager sessionManager = DIDSessionManager.sharedInstance(contextMonitor.getCurrentContext());
        // The login is finalized before the one-shot success action fires.
        sessionManager.finalizeLogin();
        sessionManager.fireOneShotLoginSuccessAction();
    }

    @Override
    @DIDInternalElement
    public void reauthSuccess() {
        Log.d(DIDLogger.tag(TAG), "reauthSuccess() called.");
        // Reports code 22 for the current request but does not finish; the page decides when to
        // close.
        mResponse = new DIDResponse(22, mRequest);
        mCallback.onResponse(mResponse);
    }

    @Override
    @DIDInternalElement
    public void createSuccess() {
        Log.d(DIDLogger.tag(TAG), "createSuccess() called.");
        // Reports code 16 for the current request without finishing.
        mResponse = new DIDResponse(16, mRequest);
        mCallback.onResponse(mResponse);
    }

    @Override
    @DIDInternalElement
    public void updateSuccess(String delta) {
        Log.d(DIDLogger.tag(TAG), "updateSuccess() called.");
        // Code 17 carries the delta string from the page.
        mResponse = new DIDResponse(17, delta, mRequest);
        mCallback.onResponse(mResponse);

        // Only the second PPU code, 519, also shows the SSO welcome message.
        if (mRequest.getRequestCode() == 519) {
            didssoLoginManagerDelegate.showWelcomeMessage();
        }
    }

    @Override
    @DIDInternalElement
    public void externalLogin(String data) {
        Log.d(DIDLogger.tag(TAG), "externalLogin() called.");
        madeRequest = false;
        Log.e(TAG, "******** Request INACTIVE");
        // Clears the active flag before handing off. This needs a non-null mRequest, whose request
        // data goes along with the external data.
        mCallback.externalLogin(data, mRequest.getRequestData());
    }

    @Override
    @DIDInternalElement
    public void sendMetrics(String data) {
        Log.d(DIDLogger.tag(TAG), "sendMetrics() called.: " + data);
        DIDStateManager.getInstance(contextMonitor.getCurrentContext()).trackDispatchEvent(data);
    }

    @Override
    @DIDInternalElement
    public void optInSuccess(String newsletters) {
        Log.d(DIDLogger.tag(TAG), "optInSuccess() called.");
        mResponse = new DIDResponse(21, newsletters, mRequest);
        mCallback.onResponse(mResponse);
    }

    @Override
    @DIDInternalElement
    public void handleSocialSynchronization() {
        // Social sync runs first, and then native sync, which also clears the active flag.
        bridgeToLightBox.handleSocialSynchronization();
        handleNativeSynchronization();
    }

    @Override
    @DIDInternalElement
    @DIDTrace
    public void handleNativeSynchronization() {
        Log.d(DIDLogger.tag(TAG), "handleNativeSynchronization() called.");
        bridgeToLightBox.sync();
        madeRequest = false;
        Log.e(TAG, "******** Request INACTIVE");
    }

    protected void cancelRequest() {
        Log.d(DIDLogger.tag(TAG), "cancelRequest() called.");
        // A cancel is reported as code 0, both to the session delegates and to the owner's
        // onFinish.
        mResponse = new DIDResponse(0, mRequest);
        madeRequest = false;
        Log.e(TAG, "******** Request INACTIVE");
        DIDSessionDelegateManager.getInstance(contextMonitor.getCurrentContext()).sendResponse(mResponse);
        // Clears the one-shot login action so a cancelled flow cannot fire it later.
        DIDSessionManager.sharedInstance(contextMonitor.getCurrentContext()).setOneShotLoginSuccessAction(null);
        mCallback.onFinish(mResponse);
    }

    @Override
    @DIDInternalElement
    @DIDTrace
    public void prepareToDisplayNextPage() {
        Log.d(DIDLogger.tag(TAG), "prepareToDisplayNextPage() called.");
        // The READY page is shown, and the flag cleared, only when the bridge is ready. The
        // bridge's own prepareToDisplayNextPage is called either way.
        if (isLightBoxBridgeReady()) {
            madeRequest = false;
            Log.e(TAG, "******** Request INACTIVE");
            bridgeToLightBox.showPage(DIDLightBoxPageName.READY);
        }

        bridgeToLightBox.prepareToDisplayNextPage();
    }

    protected void requestClose() {
        bridgeToLightBox.requestClose();
    }

    protected DIDRequest getRequest() {
        return mRequest;
    }

    protected void setResponse(DIDResponse response) {
        mResponse = response;
    }

    protected WebView getWebView() {
        return webView.getWebView();
    }

    protected boolean hasMadeRequest() {
        Log.e(TAG, String.format("******** CHECKING Request status: %s", madeRequest ? "ACTIVE" : "INACTIVE ** "));
        return madeRequest;
    }

    @Override
    @DIDInternalElement
    public boolean isLoadingPage() {
        // Reports the same flag as hasMadeRequest.
        Log.e(TAG, String.format("******** CHECKING Page status: %s", madeRequest ? "ACTIVE" : "INACTIVE **** "));
        return madeRequest;
    }

    protected void cleanUp() {
        // Pending fetches are cancelled before the queue stops. The bridge loses its web view
        // before the JavaScript interface is removed.
        webViewLoadRequests.cancelAll(VOLLEY_WEB_VIEW_TAG);
        webViewLoadRequests.stop();
        bridgeToLightBox.setWebCommunication(null);
        webView.cleanUp(DID_WEB_TO_NATIVE);
    }
}
