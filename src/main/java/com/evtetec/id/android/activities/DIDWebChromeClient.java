/*
 * Adapts WebView chrome events to a DIDWebViewBridgeOwner. Progress changes, window closing and
 * window creation requests are forwarded to the owner. JavaScript alerts are confirmed
 * automatically without showing a dialog, and console messages are consumed silently.
 */
package com.evtetec.id.android.activities;

import android.os.Message;
import android.support.annotation.NonNull;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
class DIDWebChromeClient extends WebChromeClient {
    private static final String TAG = DIDWebChromeClient.class.getSimpleName();
    private DIDWebViewBridgeOwner callback;

    DIDWebChromeClient(DIDWebViewBridgeOwner bridgeOwner) {
        callback = bridgeOwner;
    }

    @DIDInternalElement
    @Override
    public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
        /* Prevent javascript alert window */
        result.confirm();
        // Calling confirm() lets the page script continue as if OK was pressed, and returning true
        // tells WebView not to show its own dialog.
        return true;
    }

    @DIDInternalElement
    @Override
    public void onProgressChanged(final WebView view, final int newProgress) {
        callback.onProgressChanged(newProgress);
    }

    @DIDInternalElement
    @Override
    public boolean onConsoleMessage(final @NonNull ConsoleMessage cm) {
        // Returning true marks the message as handled, which suppresses WebView's default console
        // logging.
        return true;
    }

    @DIDInternalElement
    @Override
    public void onCloseWindow(WebView window) {
        callback.onCloseWindow();
    }

    @DIDInternalElement
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        callback.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        // The owner's boolean result is ignored; returning true tells WebView that the host will
        // supply the new window through resultMsg.
        return true;
    }
}
