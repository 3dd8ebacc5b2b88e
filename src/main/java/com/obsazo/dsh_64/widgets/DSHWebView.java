package com.obsazo.dsh_64.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Web view of the portal pages (redeem code, my codes, help), set up by WebViewFragment.
 */
public class DSHWebView extends WebView {

    /**
     * The constructor used by layout inflation.
     */
    public DSHWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
