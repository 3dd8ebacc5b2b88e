/*
 * Implements DIDWebViewBridgeOwner with methods that ignore every callback, so code holding an
 * owner can call it without null checks. Each void method has an empty body, and onCreateWindow is
 * the only method that returns a value.
 */
package com.evtetec.id.android.activities;

import android.os.Message;
import android.webkit.WebView;

import com.evtetec.id.android.DIDResponse;
import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
class DIDNullWebViewBridgeOwner implements DIDWebViewBridgeOwner {

    @Override
    @DIDInternalElement
    public void onPageStarted() {

    }

    @Override
    @DIDInternalElement
    public void onProgressChanged(int newProgress) {

    }

    @Override
    @DIDInternalElement
    public void onReady() {

    }

    @Override
    @DIDInternalElement
    public void onCloseWindow() {

    }

    @Override
    @DIDInternalElement
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Reports that no window was created; the view and resultMsg arguments are left untouched.
        return false;
    }

    @Override
    @DIDInternalElement
    public void onResponse(DIDResponse response) {

    }

    /**
     * onFinish and onResponse both discard the DIDResponse, so no result reaches anyone through
     * this owner.
     */
    @Override
    @DIDInternalElement
    public void onFinish(DIDResponse response) {

    }

    @Override
    @DIDInternalElement
    public void showLoader(boolean show) {

    }

    @Override
    @DIDInternalElement
    public void showClose(boolean showCloseButton, boolean stopCloseEvent) {

    }

    @Override
    @DIDInternalElement
    public void externalLogin(String data, String options) {

    }
}
