/*
 * Web view client for ebook pages that forwards each page-finished event to EbookPageWebView
 * views, so they can act once their content has loaded.
 */
package com.obsazo.dsh_64.reader.utilities;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsazo.dsh_64.reader.model.Ebook;
import com.obsazo.dsh_64.reader.views.EbookPageWebView;

import java.lang.ref.WeakReference;

public class EbookWebViewClient extends WebViewClient {

    // Private reference to ebook
    private WeakReference<Ebook> refEbook;

    public EbookWebViewClient(Ebook refEbook) {
        this.refEbook = new WeakReference<Ebook>(refEbook);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        // The base handler runs before the page view is told.
        super.onPageFinished(view, url);

        // A page being preloaded takes its preview once loaded
        if (view instanceof EbookPageWebView) {
            ((EbookPageWebView) view).onPageFinished();
        }
    }

    /**
     * True only for lowercase ".jpg", ".png" or ".gif" endings; "photo.JPG" or "photo.jpeg" give
     * false.
     */
    private static boolean urlIsImageResource(String url) {

        boolean result;

        result = url.endsWith(".jpg");
        result = result || url.endsWith(".png");
        result = result || url.endsWith(".gif");

        return result;
    }

    private static boolean urlIsCssResource(String url) {
        return url.endsWith(".css");
    }

    private static boolean urlIsFontResource(String url) {
        return url.endsWith(".otf");
    }

}
