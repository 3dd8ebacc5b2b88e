package com.evtetec.id.android.activities;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.evtetec.id.android.processor.DIDInternalElement;

import java.lang.ref.WeakReference;

/**
 * Handler that applies web view and progress-indicator changes on the looper of the thread that
 * constructs it, selected by the MSG_* codes. The lightbox interaction, view group and progress
 * display come from setters and must be set before any message that uses them arrives. Start and
 * stop calls check isProgressShowing first, so repeated messages do not start or stop the
 * indicator twice. The context is held weakly; once it is collected, setNavigationUI receives null
 * and skips the layout update.
 */
@DIDInternalElement
class DIDWebViewStateHandler extends Handler {

    /**
     * The codes only need to be distinct; they are not contiguous.
     */
    public static final int MSG_RESET_PROGRESS = 8;
    public static final int MSG_START_PROGRESS = 9;
    public static final int MSG_RESTORE_WEB_VIEW = 16;
    public static final int MSG_SHOW_TOP_WEB_VIEW = 17;
    public static final int MSG_REMOVE_TOP_WEB_VIEW = 18;
    public static final int MSG_SHOW_PROGRESS = 19;
    public static final int MSG_DISMISS_PROGRESS = 20;
    public static final int MSG_SET_NAVIGATION = 21;
    public static final int MSG_ON_PROGRESS = 23;
    /**
     * Stays null until setLightBoxInteraction is called; handleMessage uses these fields without
     * null checks.
     */
    private DIDLightBoxInteraction lightBoxInteraction;
    private DIDWebViewGroup webViewGroup;
    private WeakReference<Context> contextRef;
    private DIDProgressDisplay progressTracking;

    protected DIDWebViewStateHandler(Context context) {
        contextRef = new WeakReference<>(context);
    }

    protected void setLightBoxInteraction(DIDLightBoxInteraction lightBoxInteraction) {
        this.lightBoxInteraction = lightBoxInteraction;
    }

    protected void setWebViewGroup(DIDWebViewGroup webViewGroup) {
        this.webViewGroup = webViewGroup;
    }

    protected void setProgressTracking(DIDProgressDisplay progressTracking) {
        this.progressTracking = progressTracking;
    }

    @DIDInternalElement
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SET_NAVIGATION:
                Log.i("PRELOAD_INFO", "About to handle setNavigationUI()");
                // msg.obj must be a Boolean, because unboxing null throws.
                boolean shouldShowCloseButton = (Boolean) msg.obj;
                this.webViewGroup.setNavigationUI(contextRef.get(), shouldShowCloseButton);
                break;
            case MSG_RESET_PROGRESS:
                Log.i("PRELOAD_INFO", "About to handle resetProgress()");

                if (this.progressTracking.isProgressShowing()) {
                    this.progressTracking.stopProgress();
                }

                // Reset stops the spinner and makes both the top view and the group visible.
                webViewGroup.setTopWebViewState(View.VISIBLE);

                break;
            case MSG_START_PROGRESS:
                Log.i("PRELOAD_INFO", "About to handle startProgress()");
                if (!this.progressTracking.isProgressShowing()) {
                    this.progressTracking.startProgress();
                }

                // Start shows the spinner and sets the top view and the group to GONE.
                webViewGroup.setTopWebViewState(View.GONE);
                break;
            case MSG_RESTORE_WEB_VIEW:
                Log.i("PRELOAD_INFO", "About to handle restoreWebView()");
                // Replaces the whole stack with the lightbox's current web view.
                webViewGroup.restoreWebView(lightBoxInteraction.getWebView());
                break;
            case MSG_SHOW_TOP_WEB_VIEW:
                Log.i("PRELOAD_INFO", "About to handle showTopWebView()");
                if (!this.progressTracking.isProgressShowing()) {
                    this.progressTracking.startProgress();
                }

                // Starts progress and hides every child in the group; no view is made visible
                // here.
                webViewGroup.hideAll();
                break;
            case MSG_REMOVE_TOP_WEB_VIEW:
                Log.i("PRELOAD_INFO", "About to handle removeTopWebView()");
                View webView = webViewGroup.peek();
                // Pops only when a top view exists, and stops the indicator before removing it.
                if (webView != null) {
                    if (this.progressTracking.isProgressShowing()) {
                        this.progressTracking.stopProgress();
                    }
                    webViewGroup.pop();
                }
                break;
            case MSG_SHOW_PROGRESS:
                Log.i("PRELOAD_INFO", "About to handle showProgress()");
                if (!this.progressTracking.isProgressShowing()) {
                    this.progressTracking.startProgress();
                }
                break;
            case MSG_DISMISS_PROGRESS:
                Log.i("PRELOAD_INFO", "About to handle dismissProgress()");
                if (this.progressTracking.isProgressShowing()) {
                    this.progressTracking.stopProgress();
                }
                break;
            case MSG_ON_PROGRESS:
                Log.i("PRELOAD", "About to handle onProgress()");
                if (this.progressTracking.isProgressShowing()) {
                    // arg1 carries the progress value, for example 60, and it is forwarded only
                    // while the indicator is shown.
                    this.progressTracking.onProgress(msg.arg1);
                }
                break;
            // Unknown codes are ignored.
            default:
                break;
        }
    }
}
