/*
 * Callback contract through which the web bridge reports to its host. DIDWebChromeClient drives
 * onProgressChanged, onCloseWindow and onCreateWindow. The other methods carry ready, finish,
 * page-start, response, loader, close-button and external-login signals.
 */
package com.evtetec.id.android.activities;

import android.os.Message;
import android.webkit.WebView;

import com.evtetec.id.android.DIDResponse;
import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
interface DIDWebViewBridgeOwner {
    @DIDInternalElement
    void onReady();

    @DIDInternalElement
    void onFinish(DIDResponse response);

    @DIDInternalElement
    void onPageStarted();

    @DIDInternalElement
    void onResponse(DIDResponse response);

    @DIDInternalElement
    void onProgressChanged(int newProgress);

    @DIDInternalElement
    void showLoader(boolean on);

    @DIDInternalElement
    void onCloseWindow();

    @DIDInternalElement
    void showClose(boolean show, boolean back);

    @DIDInternalElement
    void externalLogin(String url, String eventCallback);

    /**
     * DIDWebChromeClient ignores this return value and always reports the window as handled.
     */
    @DIDInternalElement
    boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);
}
