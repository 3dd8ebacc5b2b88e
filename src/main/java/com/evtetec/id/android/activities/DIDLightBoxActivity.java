/*
 * Runs a web-based request flow in a full-screen activity. It reads a DIDRequest from the
 * launching intent and attaches a cached DIDLightBoxInteraction, whose web view is pushed onto a
 * DIDWebViewGroup. It also installs a bridge owner whose callbacks turn page events into numbered
 * Messages for the shared DIDWebViewStateHandler. Intents that arrive later with a different
 * request code are queued, and finish() moves on to the next queued request instead of closing
 * while any remain. Network reachability is watched from onResume until onPause or until the
 * bridge reports ready, and a disconnect raises a retry-or-cancel alert.
 */
package com.evtetec.id.android.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.MailTo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evtetec.id.android.DIDActivityLaunchBroadcast;
import com.evtetec.id.android.DIDErrorStrings;
import com.evtetec.id.android.DIDException;
import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.DIDReachability;
import com.evtetec.id.android.DIDRequest;
import com.evtetec.id.android.DIDResponse;
import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.DIDSessionDelegateManager;
import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.DIDWebUtils;
import com.evtetec.id.android.DIDActivityLauncher;
import com.evtetec.id.android.R;
import com.evtetec.id.android.external.DIDExternalFactory;
import com.evtetec.id.android.external.DIDExternalUtils;
import com.evtetec.id.android.gintonic.annotation.DIDTrace;
import com.evtetec.id.android.log.DIDEventParams;
import com.evtetec.id.android.processor.DIDInternalElement;

import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

@DIDInternalElement
public class DIDLightBoxActivity
        extends FragmentActivity
        implements DIDReachability.DIDReachabilityListener, DIDActivityLaunchBroadcast.DIDActivityLaunchListener, DIDEventParams {
    /**
     * Intent extra key for the DIDRequest parcelable, read in both onCreate and onNewIntent.
     */
    public static final String REQUEST_EXTRA_NAME = "com.evtetec.id.android.REQUEST";
    static final String TAG = DIDLightBoxActivity.class.getSimpleName();

    /**
     * Callback from the launch broadcast registered in onCreate. While the context is alive, it
     * cancels the current request through the interaction, unless the request code is one of the
     * four listed, which keep running.
     */
    @DIDInternalElement
    @Override
    public void onActivityLaunched() {
        Log.d(DIDLogger.tag(TAG), "onActivityLaunched() called.");
        if (DIDUtils.isContextAlive(mContext)) {
            switch (mRequest.getRequestCode()) {
                case 258:
                case 262:
                case 516:
                case 519: {
                    Log.d(DIDLogger.tag(TAG), "onActivityLaunched() SKIP cancelling current request.");
                    break;
                }
                default: {
                    Log.d(DIDLogger.tag(TAG), "onActivityLaunched() cancelling current request.");
                    lightBoxInteraction.cancelRequest();
                    break;
                }
            }
        }
    }

    /**
     * This method is called when the network connection changes.
     * There are two conditions to determine if we are truly disconnected.
     * 1. Network connection determined by DIDReachability
     * 2. Network connection determined by DIDWebUtils.isConnected
     *
     * @param connected true if the network is connected and false if it is not.
     */
    @Override
    @DIDInternalElement
    @DIDTrace
    public void onNetworkReachabilityChange(boolean connected) {
        Log.d(TAG, String.format("onNetworkReachabilityChange(%s)", connected ? "CONNECT" : "***** DISCONNECT"));
        // A disconnect raises the alert either while the progress display is showing, or when
        // DIDWebUtils also reports no connection. Any other disconnect is only logged through
        // the else branch.
        if (!connected && lightBoxInteraction != null && DIDUtils.isContextAlive(mContext)
                && progressTracking.isProgressShowing()) {
            Log.w(DIDLogger.tag(TAG), "No network connection available.");
            networkDisconnectAlert();
        } else if (!connected && lightBoxInteraction != null && !DIDWebUtils.isConnected(mContext)) {
            networkDisconnectAlert();
        } else {
            Log.i("PRELOAD_INFO", "DIDLightBoxActivity reports that everything's fine on the connection front");
        }
    }

    /**
     * Created in onCreate and shared with the state handler, which receives the same instance.
     */
    private DIDProgressDisplay progressTracking;
    /**
     * Holds the interaction's web view plus any popup windows pushed by onCreateWindow, so a count
     * above 1 means a popup is on top.
     */
    DIDWebViewGroup webViewGroup;
    Context mContext;
    DIDRequest mRequest;
    /**
     * Set to null by removeAnyActiveNetworkMonitoring and recreated in onResume, so null means no
     * listener is registered.
     */
    private DIDReachability mDIDReachability;
    private final DIDActivityLaunchBroadcast mDIDActivityLaunch;
    /**
     * Requests from onNewIntent waiting behind the current one, served in FIFO order by finish().
     * The replacement logic in onNewIntent keeps at most one entry per request code.
     */
    private Queue<DIDRequest> mRequestQueue = new LinkedList<DIDRequest>();
    DIDLightBoxInteraction lightBoxInteraction;
    /**
     * Receives every UI change from this activity and the bridge owner as a Message whose what
     * field selects the action.
     */
    final DIDWebViewStateHandler webViewStateHandler = new DIDWebViewStateHandler(this);

    /**
     * Sent as the obj of the navigation UI message. Both flags are updated together by the
     * bridge's showClose.
     */
    boolean mShowCloseButton = true;
    /**
     * When true, a back press on the root web view asks the interaction to close instead of
     * navigating back or cancelling.
     */
    boolean mStopCloseEvent = false;

    /**
     * Both helpers are created here. The reachability object may later be dropped and rebuilt in
     * onResume.
     */
    public DIDLightBoxActivity() {
        mDIDReachability = new DIDReachability();
        mDIDActivityLaunch = new DIDActivityLaunchBroadcast();
    }

    /**
     * The order of steps matters here. configureLayout must set the content view before any
     * findViewById call. The progress display must be handed to the state handler before it
     * starts. The web view group must exist before onAttachToLightBoxInteraction pushes into it.
     */
    @SuppressLint({"NewApi", "deprecation"})
    @Override
    @DIDInternalElement
    @DIDTrace
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("PRELOAD_INFO", "DIDLightBoxActivity.onCreate() called");
        super.onCreate(savedInstanceState);

        configureLayout();

        mContext = this;
        Intent didIntent = getIntent();
        // Later lifecycle methods call methods on mRequest directly, so every path below relies on
        // this extra being present.
        mRequest = didIntent.getParcelableExtra(REQUEST_EXTRA_NAME);

        progressTracking = new DIDProgressDisplay(this);
        webViewStateHandler.setProgressTracking(progressTracking);

        mDIDActivityLaunch.registerContext(mContext, this);

        webViewGroup = new DIDWebViewGroup((LinearLayout) findViewById(R.id.did_webview_group));

        webViewStateHandler.setWebViewGroup(webViewGroup);

        if (!progressTracking.isProgressShowing()) {
            progressTracking.startProgress();
        }
        onAttachToLightBoxInteraction();
    }

    /**
     * Sets the theme, content view and tiled background.
     */
    private void configureLayout() {
        // The theme is applied before setContentView so that the inflated layout picks it up.
        if (DIDSessionConfig.isStatusBarHidden()) {
            setTheme(R.style.DisneyIDTheme_NoStatusBar);
        }

        setContentView(R.layout.did_activity_layout);

        ImageView backgroundImage = (ImageView) findViewById(R.id.did_background);
        // The decoded bitmap repeats horizontally only; only the X tile mode is set.
        BitmapDrawable background = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.did_background));
        background.setTileModeX(Shader.TileMode.REPEAT);

        // setBackground exists from API 16, so older devices fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            backgroundImage.setBackground(background);
        } else {
            //noinspection deprecation
            backgroundImage.setBackgroundDrawable(background);
        }

    }

    /**
     * Replaces the interaction only when none is attached or its bridge is not ready. Since the
     * field starts as null, the first call from onCreate always attaches. It fetches the cached
     * instance, gives it to the state handler, installs a new bridge owner and pushes its web
     * view.
     */
    @DIDTrace
    private void onAttachToLightBoxInteraction() {

        Log.i("PRELOAD_INFO", "onAttachToLightBoxInteraction() called");
        if (lightBoxInteraction == null || !lightBoxInteraction.isLightBoxBridgeReady()) {/* Setup the web interaction. */
            this.lightBoxInteraction = DIDLightBoxInteractionLifecycle.getInstance()
                    .getCachedLightBoxInteraction(mContext);
            webViewStateHandler.setLightBoxInteraction(lightBoxInteraction);

            // createBridgeOwner reads lightBoxInteraction.isWebViewLoading() while it is being
            // built, so the field must be assigned before this call.
            this.lightBoxInteraction.setBridgeOwner(createBridgeOwner());
            webViewGroup.push(lightBoxInteraction.getWebView());
        }
    }

    /**
     * Queues a new request, replacing a queued request with the same request code.
     *
     * @param intent The new intent for the existing running instance
     */
    @Override
    @DIDTrace
    protected void onNewIntent(Intent intent) {
        Log.i("PRELOAD_INFO", "DIDLightBoxActivity.onNewIntent() called");
        super.onNewIntent(intent);
        if (DIDUtils.isContextAlive(mContext)) {
            DIDRequest newRequest = intent.getParcelableExtra(DIDLightBoxActivity.REQUEST_EXTRA_NAME);
            // A request with the same code as the current one is dropped. For example, with
            // current code 258, a new 258 is ignored and only other codes reach the queue.
            if (newRequest != null && (newRequest.getRequestCode() != mRequest.getRequestCode())) {

                Log.d(DIDLogger.tag(TAG), newRequest.toString());
                // With an empty queue the new request is appended. With a non-empty queue it
                // replaces a queued entry of the same code, keeping that entry's position; a code
                // not already queued is appended at the end.
                if (mRequestQueue.isEmpty()) {
                    mRequestQueue.add(newRequest);
                } else {
                    // Worked example. With queue [300, 400], a new 300 gives [new 300, 400]. A new
                    // 500 gives [300, 400, 500].
                    Queue<DIDRequest> newQueue = new LinkedList<>();
                    boolean replaced = false;
                    for (DIDRequest req : mRequestQueue) {
                        if (req.getRequestCode() != newRequest.getRequestCode()) {
                            newQueue.add(req);
                        } else {
                            newQueue.add(newRequest);
                            replaced = true;
                        }
                    }
                    if (!replaced) {
                        newQueue.add(newRequest);
                    }
                    mRequestQueue = newQueue;
                }
            }
        }

    }

    /**
     * Choosing Yes re-shows the alert while the device is still offline, so the dialog keeps
     * returning until connectivity is back or the user picks No. Choosing No builds response code
     * 7 for the current request, stores it on the interaction and finishes with it.
     */
    private void networkDisconnectAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle(DIDErrorStrings.getString("SYSTEM_UNAVAILABLE"))
                .setMessage(DIDErrorStrings.getString("ERROR_NO_INTERNET"))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (!DIDWebUtils.isConnected(mContext)) {
                            networkDisconnectAlert();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DIDResponse response = new DIDResponse(7, mRequest, new DIDException(7));
                        lightBoxInteraction.setResponse(response); // Set Response in LightBox Interaction
                        // Through finish(), this may switch to a queued request rather than close
                        // the activity.
                        finishWithResult(response);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    protected void onResume() {
        // If the device is offline on resume, response 7 is stored and the alert is shown, but the
        // activity only ends if the user picks No. Reachability is then re-registered, and rebuilt
        // if onPause nulled it, before the web view is resumed.
        Log.i("PRELOAD_INFO", "DIDLightBoxActivity.onResume() called with request " + mRequest);
        super.onResume();
        Log.d(DIDLogger.tag(TAG), "onResume() " + mRequest.toString());

        if (!DIDWebUtils.isConnected(mContext)) {
            DIDResponse response = new DIDResponse(7, mRequest, new DIDException(7));
            lightBoxInteraction.setResponse(response); // Set Response in LightBox Interaction
            networkDisconnectAlert();
        }

        if (mDIDReachability == null) {
            mDIDReachability = new DIDReachability();
        }
        mDIDReachability.registerContext(mContext, this);

        onResumeWebView();
    }

    @DIDTrace
    private void onResumeWebView() {
        Log.i("PRELOAD_INFO", "onResumeWebView() called");
        if (lightBoxInteraction != null) {
            lightBoxInteraction.onResume(mRequest);
        }
    }

    /**
     * Builds an intent that sends a plain text e-mail.
     *
     * @param context A context.
     * @param to      Recipient's address.
     * @param subject Subject of the message.
     * @param body    Body of the message.
     * @param cc      Carbon copy address.
     */
    final Intent emailIntent(final Context context, final String to, final String subject, final String body, final String cc) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc);
        intent.setType("message/rfc822");
        return intent;
    }// end emailIntent

    @Override
    @DIDInternalElement
    @DIDTrace
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            webViewStateHandler.sendMessage(constructSetNavigationUIMessage());
        }
    }

    @DIDTrace
    final android.os.Message constructSetNavigationUIMessage() {
        android.os.Message msg = new android.os.Message();
        msg.what = 0x15;
        msg.obj = mShowCloseButton;
        return msg;
    }

    @Override
    @DIDInternalElement
    @DIDTrace
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && lightBoxInteraction != null) {
            if (webViewGroup.count() > 1) {
                android.os.Message msg = new android.os.Message();
                msg.what = 0x12;
                webViewStateHandler.sendMessage(msg);
            } else {
                if (mStopCloseEvent) {
                    lightBoxInteraction.requestClose();
                } else if (lightBoxInteraction.getWebView() != null && lightBoxInteraction.getWebView().canGoBack()) {
                    lightBoxInteraction.getWebView().goBack();
                } else {
                    lightBoxInteraction.cancelRequest();
                    lightBoxInteraction.prepareToDisplayNextPage();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @DIDTrace
    protected void onPause() {
        Log.i("PRELOAD_INFO", "DIDLightBoxActivity.onPause() called");
        super.onPause();
        removeAnyActiveNetworkMonitoring();
    }

    @Override
    @DIDTrace
    protected void onDestroy() {
        super.onDestroy();
        Log.d(DIDLogger.tag(TAG), "onDestroy()");

        removeAnyActiveNetworkMonitoring();

        mDIDActivityLaunch.unregisterContext(mContext);

        webViewGroup.clearViews();
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls do nothing.
     * The bridge's onReady also calls it.
     */
    final void removeAnyActiveNetworkMonitoring() {
        if (mDIDReachability != null) {
            mDIDReachability.unregisterContext(mContext);
            mDIDReachability = null;
        }
    }

    /**
     * Finishes only when no requests are queued; otherwise the next queued request
     * becomes the current one and the web view is resumed with it.
     */
    @Override
    @DIDInternalElement
    @DIDTrace
    public void finish() {
        Log.i("PRELOAD_INFO", "DIDLightBoxActivity.finish() called");
        if (mRequestQueue.isEmpty()) {
            super.finish();
        } else {
            android.os.Message msg = new android.os.Message();
            // Sends the same code, 0x13, that showLoader(true) sends, before the current request
            // is switched.
            msg.what = 0x13;
            webViewStateHandler.sendMessage(msg);
            // poll removes the head of the queue, so requests are served in arrival order.
            mRequest = mRequestQueue.poll();
            onResumeWebView();
        }
    }

    @Override
    @DIDTrace
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i("PRELOAD_INFO", "Calling DIDLightBoxActivity.onActivityResult()");

        super.onActivityResult(requestCode, resultCode, intent);

        if (DIDExternalFactory.isExternal(requestCode)) {
            lightBoxInteraction.prepareToDisplayNextPage();
        }
        finishWithResult(new DIDResponse(resultCode, mRequest));
    }

    @DIDTrace
    private void finishWithResult(DIDResponse response) {
        DIDSessionDelegateManager.getInstance(mContext).sendResponse(response);
        setResult(response.getResponseCode(), getIntent());
        finish();
    }

    @NonNull
    @DIDTrace
    private DIDWebViewBridgeOwner createBridgeOwner() {

        return new DIDWebViewBridgeOwner() {
            private final boolean wasWebViewLoadingUponCreation = lightBoxInteraction.isWebViewLoading();
            private boolean hasStartedProgressTracking = false;

            @Override
            @DIDTrace
            public void onPageStarted() {
                Log.i("PRELOAD_INFO", "web view owner's onPageStarted() called");
                android.os.Message msg = new android.os.Message();
                msg.what = 0x9;
                webViewStateHandler.sendMessage(msg);
                hasStartedProgressTracking = true;
            }

            @Override
            @DIDTrace
            public void onProgressChanged(int newProgress) {
                android.os.Message msg = new android.os.Message();
                // Catches a page that was already loading when the owner was attached. If it was
                // preloaded to 40%, the first progress callback sends 0x9 to start tracking
                // instead of 0x17 with arg1 40, and later callbacks send 0x17 with the progress.
                if (wasWebViewLoadingUponCreation && !hasStartedProgressTracking) {
                    Log.i("PRELOAD_INFO", "the web view has already been loading, but we hadn't been tracking progress in the WebActivity's bridge owner. That starts now");
                    hasStartedProgressTracking = true;
                    msg.what = 0x9;
                } else {
                    Log.i("PRELOAD_INFO", "web view owner's onProgressChanged() called, progress = " + newProgress);
                    msg.what = 0x17;
                    msg.arg1 = newProgress;
                }
                webViewStateHandler.sendMessage(msg);
            }

            @Override
            @DIDTrace
            public void onReady() {
                Log.i("PRELOAD_INFO", "web view owner's onReady() called");
                removeAnyActiveNetworkMonitoring();
                if (!lightBoxInteraction.hasMadeRequest()) {
                    lightBoxInteraction.handleRequest();
                }
                if (!DIDWebUtils.isSilentRequest(mRequest.getRequestCode()) || mRequest.getRequestCode() == 263) {
                    android.os.Message msg = new android.os.Message();
                    msg.what = 0x8;
                    webViewStateHandler.sendMessage(msg);
                }
            }

            @Override
            @DIDTrace
            public void onResponse(DIDResponse response) {
                Log.i("PRELOAD_INFO", "web view owner's onResponse() called");
                if (response != null) {
                    setResult(response.getResponseCode(), getIntent());
                    DIDSessionDelegateManager.getInstance(mContext).sendResponse(response);
                }
            }

            @Override
            @DIDTrace
            public void onFinish(DIDResponse response) {
                Log.i("PRELOAD_INFO", "web view owner's onFinish() called");
                if (DIDUtils.isContextAlive(mContext)) {
                    if (response != null) {
                        setResult(response.getResponseCode(), getIntent());
                    }
                    lightBoxInteraction.prepareToDisplayNextPage();
                    finish();
                }
            }

            @Override
            @DIDTrace
            public void showLoader(boolean show) {
                Log.i("PRELOAD_INFO", "web view owner's showLoader(" + show + ") called");
                android.os.Message msg = new android.os.Message();
                msg.what = show ? 0x13 : 0x14;
                webViewStateHandler.sendMessage(msg);
            }

            @Override
            @DIDTrace
            public void showClose(boolean showCloseButton, boolean stopCloseEvent) {
                Log.i("PRELOAD_INFO", "web view owner's showClose(showCloseButton=" + showCloseButton + ", stopCloseEvent=" + stopCloseEvent + ") called");
                mShowCloseButton = showCloseButton;
                mStopCloseEvent = stopCloseEvent;
                webViewStateHandler.sendMessage(constructSetNavigationUIMessage());
            }

            @Override
            @DIDTrace
            public void onCloseWindow() {
                Log.i("PRELOAD_INFO", "web view owner's onCloseWindow() called");
                android.os.Message msg = new android.os.Message();
                msg.what = 0x10;
                webViewStateHandler.sendMessage(msg);
            }

            @Override
            @DIDTrace
            public void externalLogin(final String request, final String options) {

                Log.i("PRELOAD_INFO", "externalLogin called with request " + request);
                if (DIDUtils.isNullOrEmpty(request)) {
                    Log.e(TAG, "externalLogin bad request null");
                    return;
                }

                try {
                    final JSONObject reqJSON = new JSONObject(request);
                    if (!DIDUtils.hasKey(reqJSON, "namespace")) {
                        Log.e(TAG, "externalLogin bad request " + request);
                        return;
                    } else {
                        /**
                         * consume optionalConfigs separate from request, combine.
                         */
                        final JSONObject optionsJSON = new JSONObject(options);
                        final Object optionalConfigs = optionsJSON.get("optionalConfigs");
                        reqJSON.put("optionalConfigs", optionalConfigs);
                        final String forwardRequest = reqJSON.toString();

                        Log.v(TAG, "DIDSocialRegistrationActivity request: " + forwardRequest);
                        // mRequest is replaced before the launch, so any later response or finish
                        // in this activity refers to the external request.
                        mRequest = new DIDRequest(DIDExternalUtils.getRequestCode(reqJSON.getString("namespace")), forwardRequest);
                        final DIDActivityLauncher activityLauncher = new DIDActivityLauncher(mContext, DIDSocialRegistrationActivity.class);
                        activityLauncher.attemptLaunchAndSaveCurrentActivity(mRequest);
                    }
                } catch (JSONException e) {
                    DIDLogger.logException(TAG, e);
                }
            }

            @Override
            @DIDTrace
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
                Log.i("PRELOAD_INFO", "web view owner's onCreateWindow() called");
                try {
                    WebView newWebView = new WebView(mContext);
                    newWebView.setWebViewClient(new WebViewClient() {

                        @Override
                        @DIDTrace
                        public void onPageFinished(WebView view, String url) {
                            // The end of a popup page load sends the same 0x8 code as the bridge's
                            // onReady.
                            android.os.Message msg = new android.os.Message();
                            msg.what = 0x8;
                            webViewStateHandler.sendMessage(msg);

                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Log.d(DIDLogger.tag(TAG), "shouldOverrideUrlLoading() " + url);
                            boolean res = false;

                            if (url.startsWith("mailto:")) {
                                MailTo mt = MailTo.parse(url);
                                Intent i = emailIntent(mContext, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                                mContext.startActivity(i);
                                android.os.Message msg = new android.os.Message();
                                msg.what = 0x12;
                                webViewStateHandler.sendMessage(msg);
                                res = true;

                            } else if (DIDWebUtils.externalTargetUrl(mContext, url)) {
                                android.os.Message msg = new android.os.Message();
                                msg.what = 0x12;
                                webViewStateHandler.sendMessage(msg);
                                res = true;
                            }

                            return res;
                        }
                    });
                    webViewGroup.push(newWebView);
                    final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

                    // The transport may be absent, in which case the new view is still pushed but
                    // not attached to the message.
                    if (transport != null) {
                        transport.setWebView(newWebView);
                    }

                    resultMsg.sendToTarget();
                    android.os.Message msg = new android.os.Message();
                    msg.what = 0x11;
                    webViewStateHandler.sendMessage(msg);
                } catch (Exception e) {
                    DIDLogger.logException(TAG, e);
                }

                return true;
            }
        };
    }
}
