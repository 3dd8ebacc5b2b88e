/*
 * Manages a LinearLayout that stacks web views with the topmost at index 0, and switches immersive
 * full-screen mode around it. push inserts at index 0, peek reads it, pop removes it and reveals
 * the next one, and restoreWebView replaces all children with a single view. A global layout
 * listener estimates the soft keyboard height on each layout pass. While the keyboard is open it
 * leaves full screen; otherwise it reapplies the mode chosen by the showCloseButton flag from
 * setNavigationUI. Full screen can shift the group down by the status bar height through a top
 * margin, which needs the group's layout params to be FrameLayout.LayoutParams.
 */
package com.evtetec.id.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
class DIDWebViewGroup {
    /**
     * The keyboard counts as open when the hidden bottom strip is taller than 15% of the root view
     * height.
     */
    private static final float SOFT_KBD_TO_SCREEN_RATIO = 0.15F;
    private LinearLayout webViewGroup;
    private boolean showCloseButton = false;

    protected DIDWebViewGroup(LinearLayout webViewGroup) {
        this.webViewGroup = webViewGroup;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.webViewGroup.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        this.addSoftKeyboardListener();
    }

    private void addSoftKeyboardListener() {
        webViewGroup.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        Rect rectangle = new Rect();
                        webViewGroup.getWindowVisibleDisplayFrame(rectangle);

                        int screenHeight = webViewGroup.getRootView().getHeight();
                        // Example: root height 2000 and visible bottom 1200 give 800 > 300, so the
                        // keyboard is open. A visible bottom of 1900 gives 100 ≤ 300, which is
                        // treated as closed.
                        int keypadHeight = screenHeight - rectangle.bottom;

                        boolean isKeyboardOpen = keypadHeight > screenHeight * SOFT_KBD_TO_SCREEN_RATIO;

                        if(isKeyboardOpen) {
                            exitFullScreen();
                        } else{
                            layoutNavigationUI();
                        }
                    }
                });
    }

    protected View peek() {
        Log.i("PRELOAD_INFO", "top web view being looked at.");
        // Returns null when there is no group, or when the group is empty, because getChildAt
        // returns null for an out-of-range index.
        return webViewGroup == null ? null : this.webViewGroup.getChildAt(0);
    }

    protected void push(View webView) {
        Log.i("PRELOAD_INFO", "pushing web view.");

        if (webViewGroup != null) {
            try {
                // addView throws if the view already has a parent, so the view is detached from
                // that parent and added again.
                webViewGroup.addView(webView, 0);
            } catch (Exception e) {
                if (webView.getParent() != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webViewGroup.addView(webView, 0);
            }
        }
    }

    protected void pop() {
        Log.i("PRELOAD_INFO", "popping a webview");

        if (webViewGroup != null) {
            webViewGroup.removeViewAt(0);
            // Expects at least two children, because the new index-0 child is used directly to
            // make it visible.
            webViewGroup.getChildAt(0).setVisibility(View.VISIBLE);
        }
    }

    protected void restoreWebView(View webView) {
        Log.i("PRELOAD_INFO", "restoring a webview");

        if (DIDWebViewGroup.this.webViewGroup != null) {
            // Drops the whole stack and leaves only the given view, then invalidates so the group
            // redraws.
            DIDWebViewGroup.this.webViewGroup.removeAllViews();
            DIDWebViewGroup.this.webViewGroup.addView(webView);
            DIDWebViewGroup.this.webViewGroup.invalidate();
        }
    }

    protected void hideAll() {
        Log.i("PRELOAD_INFO", "hiding all webviews");

        if (this.webViewGroup != null) {
            int childCount = this.webViewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                // Hides each child but leaves the group's own visibility unchanged.
                this.webViewGroup.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    protected void clearViews() {
        // Unlike the other methods, this one assumes webViewGroup is non-null.
        webViewGroup.setVisibility(View.GONE);
        webViewGroup.removeAllViews();
    }

    protected void setTopWebViewState(int webViewState) {
        if (webViewGroup != null) {
            View topWebView = this.webViewGroup.getChildAt(0);
            if (topWebView != null) {
                topWebView.setVisibility(webViewState);
                // The top child and the group get the same state, so GONE hides the whole group.
                // Nothing changes when the group is empty.
                webViewGroup.setVisibility(webViewState);
            }
        }
    }

    protected int count() {
        return webViewGroup.getChildCount();
    }

    @SuppressLint("NewApi")
    protected void setNavigationUI(Context context, boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
        // The flag is saved even when the context is gone, so the next global layout pass still
        // uses it.
        if (DIDUtils.isContextAlive(context)) {
            layoutNavigationUI();
        }
    }

    private void exitFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Replacing the flags drops HIDE_NAVIGATION, which brings the navigation bar back, and
            // the status-bar margin is removed.
            webViewGroup.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            webViewGroup.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        setTopWebViewMargin(0);
    }

    private void enterFullScreen() {
        int newUiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        }

        newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION; // lay out as if nav bar is hidden

        // When the status bar stays shown, the group is pushed below it; otherwise the current
        // margin is kept.
        if (!DIDSessionConfig.isStatusBarHidden()) {
            setTopWebViewMargin(getStatusBarHeight());
        }

        webViewGroup.setSystemUiVisibility(newUiOptions);
    }

    private void layoutNavigationUI() {
        // Hidden nav with a close button leaves full screen, and visible nav without one enters
        // it. Any other combination changes nothing, so repeated layout passes do not reapply the
        // flags.
        boolean visible = (webViewGroup.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;

        if (!visible && showCloseButton) {
            exitFullScreen();
        } else if (visible && !showCloseButton) {
            enterFullScreen();
        }
    }

    private void setTopWebViewMargin(int topMargin) {
        // The cast requires the group's parent to have given it FrameLayout.LayoutParams.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webViewGroup.getLayoutParams();
        params.setMargins(0, topMargin, 0, 0);
        webViewGroup.setLayoutParams(params);
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform status bar dimension by name; the result is 0 when it is not
        // found.
        int resourceId = webViewGroup.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = webViewGroup.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
