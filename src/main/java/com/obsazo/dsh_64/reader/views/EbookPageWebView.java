package com.obsazo.dsh_64.reader.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obsazo.dsh_64.reader.utilities.PageLoadedListener;

/**
 * Class that wraps a WebView object to manage the pre-drawing of an ebook page.
 */
public class EbookPageWebView extends WebView {

    //MARK: - Constant(s)
    public static final String URL_PREFIX   = "http://ebook/";
    /**
     * Shared by every instance and inserted as the CSS class name in the highlight scripts. A null
     * field becomes the text "null".
     */
    public static String mediaActiveClass;

    //MARK: - Field(s) private
    private boolean pageFinishedLoading;
    private boolean isPreloading;
    private boolean isReadyToDisplay;
    private PageLoadedListener listener;
    private Canvas previewCanvas;

    /**
     * Constructor
     * @param _Context the parent context of the view
     * @param _Listener the listener notified of display and preloading updates
     */
    @SuppressLint ("SetJavaScriptEnabled")
    public EbookPageWebView( Context _Context, PageLoadedListener _Listener ) {
        // No WebViewClient is set here. pageFinishedLoading only turns true when onPageFinished()
        // is called from outside.
        super(_Context);
        listener = _Listener;
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setJavaScriptEnabled(true);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * METHODE : preloadEbookPage (public)
     * DESC : Load a page of the spine in the view
     * @param _AssetPath    the html content of the page
     * @param _Canvas the canvas to draw on once the page finished loading
     */
    public void preloadEbookPage( String _AssetPath, Canvas _Canvas ) {
        // The string is loaded as the HTML document itself. The flags are set before loading so
        // that draws caused by the load take the preloading path.
        isPreloading = true;
        previewCanvas = _Canvas;
        pageFinishedLoading = false;
        loadDataWithBaseURL(URL_PREFIX, _AssetPath, "text/html", "UTF-8", null);
    }

    /**
     * METHODE : onDraw (protected)
     * DESC : Override to trigger callback
     * @param _Canvas the canvas currently being drawn from the webview object
     */
    @Override
    protected void onDraw( Canvas _Canvas ) {

        // On a normal draw the view is marked ready and the listener is notified on every frame.
        // The listener must be non-null.
        if( !isPreloading ) {
            isReadyToDisplay = true;
            this.listener.ebookPageDisplayUpdated();
            super.onDraw(_Canvas);
        }

        // While a preload is still loading, nothing is drawn, not even to the screen canvas.
        if( isPreloading && !pageFinishedLoading ) {
            return;
        }

        // The finished page is drawn once into previewCanvas instead of the screen canvas, and
        // then later draws take the normal path. If the canvas is null, the preload never ends
        // here and every draw returns empty.
        if( isPreloading && previewCanvas != null ) {
            super.onDraw(previewCanvas);
            previewCanvas = null;
            isPreloading = false;
            this.listener.pageFinishedPreloading();
        }
    }

    /**
     * METHODE : highlightWord (public)
     * DESC : Highlight the word with the specified id
     *
     * @param _WordId The id of the word to highlight
     */
    public void highlightWord(String _WordId) {
        String _JavaScript ="javascript:" +
                "var elementId = '" + _WordId + "';" +
                "var className = '" + mediaActiveClass + "';" +
                "var currentActive = document.getElementsByClassName(className);" +
                "var newActive = document.getElementById(elementId);" +
                "if (currentActive[0]) {" +
                "currentActive[0].classList.remove(className);" +
                "}" +
                "if (newActive) {" +
                "newActive.classList.add(className);" +
                "}" ;

        this.loadUrl(_JavaScript);
    }

    /**
     * METHODE : clearHighlightedWord (public)
     * DESC : Remove the highlight of any word
     */
    public void clearHighlightedWord() {
        String _JavaScript = "javascript:" +
                "var className = '" + mediaActiveClass + "';" +
                "var currentActive = document.getElementsByClassName(className);" +
                "if (currentActive[0]) {" +
                "currentActive[0].classList.remove(className);" +
                "}";

        this.loadUrl(_JavaScript);
    }

    /**
     * A function that skips touch event.
     *
     * @param _Event The MotionEvent containing the touch event
     * @return false Always false
     */
    @Override
    public boolean onTouchEvent( MotionEvent _Event ) {
        // The view never consumes touches, so events return to the parent.
        return false;
    }

    public void onPageFinished(){
        // This does not invalidate the view. The copy into previewCanvas waits for the next draw
        // pass.
        pageFinishedLoading = true;
    }

    public void setReadyToDisplay( boolean _Flag ) {
        // A later normal draw sets the flag back to true.
        isReadyToDisplay = _Flag;
    }

    public boolean getReadyToDisplay() {
        return isReadyToDisplay;
    }
}
