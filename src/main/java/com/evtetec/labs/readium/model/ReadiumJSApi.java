package com.evtetec.labs.readium.model;

import android.webkit.WebView;

/**
 * Sends commands to the renderer page (assets/reader/reader.html) through its global "reader"
 * object. Must be called on the UI thread.
 */
public class ReadiumJSApi {

    private final WebView mWebView;

    public ReadiumJSApi(WebView webView) {
        mWebView = webView;
    }

    public void openBook(OpenBookData openBookData) {
        // The JSON text is also a JavaScript literal, so it goes into the call as it is.
        loadJS("reader.openBook(" + openBookData.toJson() + ");");
    }

    public void openPage(OpenPageRequest openPageRequest) {
        loadJS("reader.openPage(" + openPageRequest.toJson() + ");");
    }

    public void openPageLeft() {
        loadJS("reader.openPageLeft();");
    }

    public void openPageRight() {
        loadJS("reader.openPageRight();");
    }

    public void updateSettings(ViewerSettings viewerSettings) {
        loadJS("reader.updateSettings(" + viewerSettings.toJson() + ");");
    }

    /**
     * The read mode: auto play turns the page when its reading ends; read by myself reads nothing
     * aloud.
     */
    public void setMediaOverlays(boolean autoPlay, boolean readByMyself) {
        // Booleans print as true or false: reader.setMediaOverlays(true, false) is auto play.
        loadJS("reader.setMediaOverlays(" + autoPlay + ", " + readByMyself + ");");
    }

    public void toggleMediaOverlay() {
        loadJS("reader.toggleMediaOverlay();");
    }

    /**
     * After a page turn while reading aloud: reads the page now shown.
     */
    public void nextMediaOverlay() {
        loadJS("reader.nextMediaOverlay();");
    }

    public void previousMediaOverlay() {
        loadJS("reader.previousMediaOverlay();");
    }

    private void loadJS(String javascript) {
        // No result is read back; what the page reports comes through the reader's bridge instead.
        mWebView.evaluateJavascript(javascript, null);
    }
}
