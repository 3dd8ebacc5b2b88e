/*
 * Wraps one WebView set up for the lightbox pages, with JavaScript, DOM storage, database, app
 * cache in the shared cache folder and multiple windows enabled. Every URL, script and HTML load
 * is posted to the main looper through pageLoadingHandler, so callers on any thread can start
 * them. Back navigation uses its own stack of URLs instead of WebView history: callers record
 * pages with attemptUrlStore, and goBack pops the current entry and reloads the new top. Page
 * start, finish and error events update isLoading and are forwarded to the Coordination given at
 * construction. Chrome events go to whichever bridge owner updateCallback installed last.
 */
package com.evtetec.id.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.DIDWebUtils;
import com.evtetec.id.android.processor.DIDInternalElement;

import java.util.EmptyStackException;
import java.util.Stack;

@DIDInternalElement
@SuppressWarnings("deprecation")
class DIDWebView implements DIDWebCommunication {
    private final String TAG = DIDWebView.class.getSimpleName();
    /**
     * Bound to the main looper because WebView methods must run on the UI thread.
     */
    private final Handler pageLoadingHandler = new Handler(Looper.getMainLooper());
    /**
     * The top entry is the current page; only attemptUrlStore pushes and only goBack pops.
     */
    private final Stack<String> storedUrls = new Stack<>();
    private Coordination coordination;
    private WebView webView;
    /**
     * Set true in onPageStarted and false on finish or on error.
     */
    private boolean isLoading = false;

    @SuppressLint({"NewApi", "AddJavascriptInterface"})
    protected DIDWebView(Context context, Coordination coordinator) {
        this.coordination = coordinator;
        webView = new WebView(context) {
            @Override
            public void goBack() {
                // Example: stack [A, B] pops B and loads A, leaving [A]. With only [A], canGoBack
                // is false and nothing happens. loadURL does not push A again.
                if (this.canGoBack()) {
                    try {
                        storedUrls.pop();
                        DIDWebView.this.loadURL(storedUrls.peek());
                    } catch (EmptyStackException e) {
                        DIDLogger.logException(TAG, e);
                    }
                }
            }

            @Override
            public boolean canGoBack() {
                return storedUrls.size() > 1;
            }
        };

        webView.setWebViewClient(this.createWebViewClient(context));
        webView.setVerticalScrollBarEnabled(false);
        // Color value 0 is fully transparent, so the host layout shows through.
        webView.setBackgroundColor(0);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);

        // Below Lollipop the view is drawn with a software layer instead of hardware acceleration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setWebViewSettings(context);
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private void setWebViewSettings(Context context) {
        Log.i("PRELOAD_INFO", "setWebViewSettings() called");

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setDomStorageEnabled(true); // allows local storage, among other things
        ws.setDatabaseEnabled(true);

        /* Enable application cache */
        ws.setAppCacheEnabled(true);
        // The same folder that DIDWebCacheManager.setCache prunes.
        ws.setAppCachePath(DIDWebCacheManager.getCacheBaseDir(context));
        // The explicit size limit is applied only below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ws.setAppCacheMaxSize(DIDWebCacheManager.CACHE_MAX_SIZE);
        }

        /* Fix DB path for SDK 18 and earlier */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Below KitKat, databases go in a "databases" folder beside the app's files directory.
            ws.setDatabasePath(context.getApplicationContext().getFilesDir().getParentFile().getPath() + "/databases/");
        }

        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        // With these two settings, window.open requests from page scripts reach
        // DIDWebChromeClient.onCreateWindow.
        ws.setSupportMultipleWindows(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setBuiltInZoomControls(false);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ws.setSavePassword(false);
        }

        /* Prevent saving form data */
        ws.setSaveFormData(false);

        /* Enable chrome dev tools if in debug mode */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DIDSessionConfig.getDebug()) {
            // This is a static switch, so it affects every WebView in the process and not just
            // this one.
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    protected void addJavascriptInterface(DIDLightBoxBridge jsInterface, String interfaceName) {
        webView.addJavascriptInterface(jsInterface, interfaceName);
    }

    private WebViewClient createWebViewClient(final Context context) {
        return new WebViewClient() {
            private static final String TAG = "WebViewClient";

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(DIDLogger.tag(TAG), "shouldOverrideUrlLoading() " + url);
                // Returning true stops this WebView from loading the URL;
                // DIDWebUtils.externalTargetUrl makes the choice.
                return DIDWebUtils.externalTargetUrl(context, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap facIcon) {
                isLoading = true;
                DIDWebView.this.coordination.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(DIDLogger.tag(TAG), "onPageFinished() " + url);
                isLoading = false;
                DIDWebView.this.coordination.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(DIDLogger.tag(TAG), "onReceivedError(): " + description + " failingUrl: " + failingUrl);
                isLoading = false;
                DIDWebView.this.coordination.onReceivedError(errorCode);
            }
        };
    }

    protected void updateCallback(DIDWebViewBridgeOwner bridgeOwner) {
        // Each call installs a new chrome client, so only the latest owner receives events.
        webView.setWebChromeClient(new DIDWebChromeClient(bridgeOwner));
    }

    protected void attemptUrlStore(String url) {
        // Only skips a repeat of the current top. Storing A, A, B gives [A, B], while A, B, A
        // gives [A, B, A].
        if (storedUrls.isEmpty() || !url.equals(storedUrls.peek())) {
            storedUrls.push(url);
        }
    }

    @DIDInternalElement
    @Override
    public void loadJS(String js) {
        // A javascript: URL passed to loadUrl runs the script in the current page without
        // navigating away.
        final String jsUrl = "javascript:" + js;
        Log.d(DIDLogger.tag(TAG), "loadJS(): " + jsUrl);
        load(jsUrl);
    }

    protected void reuseExistingPage() {
        // Runs script in the page that is already loaded instead of reloading it.
        loadJS("didNativeToWeb.sync().then(didWebToNative.bridgeReady());");
    }

    protected void loadPageFromExistingData(final String baseURL, final String existingPage) {
        pageLoadingHandler.post(new Runnable() {
            @Override
            public void run() {
                // The HTML is loaded as if it came from baseURL, so relative links resolve against
                // it; no history URL is given.
                webView.loadDataWithBaseURL(baseURL, existingPage, "text/html", "UTF-8", null);
            }
        });
    }

    /**
     * Does not record the URL in storedUrls; goBack is its only caller.
     */
    private void loadURL(String url) {
        Log.d(DIDLogger.tag(TAG), "loadURL(): " + url);
        load(url);
    }

    private void load(final String data) {
        pageLoadingHandler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(data);
            }
        });
    }

    protected void stopLoading() {
        webView.stopLoading();
    }

    protected WebView getWebView() {
        return webView;
    }

    protected boolean isLoading() {
        return isLoading;
    }

    /**
     * Order: stop loading, detach the JS interface, remove children, then destroy. The WebView
     * cannot be used after this.
     */
    protected void cleanUp(String jsInterfaceName) {
        webView.stopLoading();
        webView.removeJavascriptInterface(jsInterfaceName);
        webView.removeAllViews();
        webView.destroy();
    }

    /**
     * Receives the WebViewClient page callbacks on whatever thread WebView delivers them.
     */
    protected interface Coordination {
        void onReceivedError(int errorCode);

        void onPageStarted(String url);

        void onPageFinished(String url);
    }
}
