package com.obsazo.dsh_64.reader.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obsazo.dsh_64.reader.activities.ReaderFixedActivity;
import com.obsazo.dsh_64.reader.model.Ebook;

/**
 * Class representing an ebook page in html/javascript/css. It extends the WebView class.
 */
public class EbookPageView extends WebView {

    //MARK: - Constant(s)
    public static final String URL_PREFIX   = "http://ebook/";
    /**
     * Shared by every instance. It is inserted as the CSS class name in the highlight scripts, so
     * set it before the first highlight call; a null field is concatenated as the text "null".
     */
    public static String mediaActiveClass;

    /**
     * Constructor
     * @param _Context  the parent context of the view
     */
    public EbookPageView(Context _Context) {
        // Both constructors run initialize(), so XML inflation and code creation get the same
        // settings.
        super(_Context);
        initialize();
    }

    /**
     * Constructor
     * @param _Context  the parent context of the view
     * @param _AttrSet  the attribute set used to render the view
     */
    public EbookPageView( Context _Context, AttributeSet _AttrSet )  {
        super(_Context, _AttrSet);
        initialize();
    }

    /**
     * METHODE : initialize (private)

     * DESC : Initialize all variable when the objet is created
     */
    @SuppressLint ("SetJavaScriptEnabled")
    private void initialize() {
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setJavaScriptEnabled(true);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Construction requires ReaderFixedActivity.getInstance() to return an instance, including
        // during inflation from XML.
        this.setWebViewClient(ReaderFixedActivity.getInstance().getWebViewClient());
    }

    /**
     * METHODE : loadSpineItem (public)
     * DESC : Load the spine item at specified position
     * @param _SpineIndex The index of the spine item
     */
    public void loadSpineItem( int _SpineIndex ) {

        // The spine index is resolved to an item id, then to the item's href, then to the HTML
        // string that is loaded.
        Ebook _Ebook = ReaderFixedActivity.getInstance().getEbook();
        String _SpinePageId = _Ebook.getSpineItemId(_SpineIndex);
        String _SpinePageHref = _Ebook.getEbookItemById(_SpinePageId).getHref();

        String _SpineStringData = _Ebook.getStringForResourceHref(_SpinePageHref);

        loadDataWithBaseURL(URL_PREFIX, _SpineStringData, "text/html", "UTF-8", null);
    }

    /**
     * METHODE : highlightWord (public)
     * DESC : Highlight the word with the specified id
     *
     * @param _WordId The id of the word to highlight
     */
    public void highlightWord(String _WordId) {
        // The word id and class name are placed inside single quotes as given. Only the first
        // element carrying the class loses it. If no element has the id, the old highlight is
        // still removed and nothing new is marked.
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

        // A "javascript:" URL runs the script in the document already loaded, without replacing
        // it.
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
        // The view never consumes touches. Events go back to the parent, and WebView scrolling and
        // link handling never run.
        return false;
    }
}
