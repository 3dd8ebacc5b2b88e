package com.evtetec.labs.readium;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsazo.dsh_64.activities.ReaderActivity;
import com.obsazo.dsh_64.managers.ReaderManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.evtetec.labs.readium.model.OpenBookData;
import com.evtetec.labs.readium.model.OpenPageRequest;
import com.evtetec.labs.readium.model.PaginationInfo;
import com.evtetec.labs.readium.model.ReadiumJSApi;
import com.evtetec.labs.readium.model.ViewerSettings;

import org.readium.sdk.android.Package;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the open book. Hosts the renderer page (assets/reader/reader.html) in a WebView, serves it the
 * book's files from the open Container, sends it the open-book request and the reader's commands, and
 * takes back the pagination and the media overlay status through its JavaScript bridge.
 * The page lives as long as this fragment's view: when the view comes back, the book is opened again
 * at the page shown last.
 */
public class ReaderWebViewFragment extends Fragment {

    /**
     * The renderer page and the book's files are served under this origin by shouldInterceptRequest;
     * nothing under it is fetched from the network.
     */
    static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * serve answers only this exact URL with assets/reader/reader.html.
     */
    static final String READER_URL = ORIGIN + "/reader/reader.html";
    /**
     * A book file is asked for as ORIGIN + BOOK_PATH + its href: /book/text/ch1.xhtml is the
     * package's text/ch1.xhtml.
     */
    static final String BOOK_PATH = "/book/";
    static final String BRIDGE_NAME = "ReaderBridge";

    /**
     * The fragment made last by newInstance, even before it is added.
     */
    private static ReaderWebViewFragment sInstance;

    /**
     * Whether the page shown has a media overlay, and whether it is being read aloud, as the renderer
     * reports them.
     */
    public static boolean mIsMoAvailable;
    /**
     * Static, so they outlive any one fragment: newInstance clears both, and onDestroyView clears
     * the playing flag.
     */
    public static boolean mIsMoPlaying;

    /**
     * Set from every pagination report and false until the first one, so page turns are refused
     * until then.
     */
    public boolean canGoNext;
    public boolean canGoPrev;

    private Package mPackage;
    private OpenPageRequest mOpenPageRequestData;
    /**
     * The 1-based page to open at next. Values up to 1 or past the spine's size are ignored, and
     * each open clears it to 0.
     */
    private int mBookmarkPageNumber;
    /**
     * 0 until the renderer reports pagination; getPageCount falls back to the spine's size until
     * then.
     */
    private int mPageCount;

    /**
     * Kept so they can be sent to each new renderer page once it initializes.
     */
    private boolean mAutoPlay;
    private boolean mReadByMyself;

    private WebView mWebView;
    private ReadiumJSApi mReadiumJSApi;

    /**
     * The renderer page has loaded and takes commands.
     */
    private boolean mIsReaderReady;

    /**
     * The renderer page has been sent the book.
     */
    private boolean mIsBookOpen;

    /**
     * 0 until the first scale change; see onScaleChanged.
     */
    private float mBaseScale;
    private boolean mIsZoomed;

    /**
     * The arguments hold only the container's pointer and the start page's JSON, so the Container
     * must be in ContainerHolder under containerId before the book is first needed.
     */
    public static ReaderWebViewFragment newInstance(long containerId, String openPageRequestJson) {
        ReaderWebViewFragment fragment = new ReaderWebViewFragment();
        Bundle args = new Bundle();
        args.putLong(Constants.CONTAINER_ID, containerId);
        args.putString(Constants.OPEN_PAGE_REQUEST_DATA, openPageRequestJson);
        fragment.setArguments(args);
        // A new book: nothing is read aloud yet.
        mIsMoAvailable = false;
        mIsMoPlaying = false;
        // From here on, getInstance returns this fragment.
        sInstance = fragment;
        return fragment;
    }

    public static ReaderWebViewFragment getInstance() {
        return sInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view made again replaces the old WebView, which is destroyed first so its page and
        // bridge do not linger.
        if (mWebView != null) {
            mWebView.destroy();
        }
        mWebView = new WebView(getActivity());
        WebSettings settings = mWebView.getSettings();
        // The renderer page is script and answers through the bridge.
        settings.setJavaScriptEnabled(true);
        // Reading aloud starts when a page opens, without a tap on it.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Pinch zoom only: built-in zoom on, its on-screen buttons hidden.
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Set before loadUrl, so the page's own request already goes through serve.
        mWebView.setWebViewClient(new ReaderWebViewClient());
        // Exposes only this fragment's @JavascriptInterface methods. Registered before loadUrl,
        // because a WebView shows added objects to pages loaded after the call.
        mWebView.addJavascriptInterface(this, BRIDGE_NAME);

        mReadiumJSApi = new ReadiumJSApi(mWebView);
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new CustomGestureDetector(mReadiumJSApi, this));
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch the detector handles is consumed and never reaches the WebView; other
                // touches, zooming included, go on to it.
                return gestureDetector.onTouchEvent(event);
            }
        });

        // The book is opened only once the page calls onReaderInitialized.
        mWebView.loadUrl(READER_URL);
        return mWebView;
    }

    @Override
    public void onDestroyView() {
        // The renderer page goes with the view; commands wait for the next one.
        mIsReaderReady = false;
        mIsBookOpen = false;
        mIsMoPlaying = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Destroyed here rather than in onDestroyView, which runs while the view may still be
        // animating out.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    // ---- what the renderer page calls

    @JavascriptInterface
    public void onReaderInitialized() {
        // Bridge methods run on a WebView background thread, so the state and all WebView calls
        // move to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIsReaderReady = true;
                // The read mode is sent first, so the book opens with it already in force.
                mReadiumJSApi.setMediaOverlays(mAutoPlay, mReadByMyself);
                openBook();
            }
        });
    }

    @JavascriptInterface
    public void onPaginationChanged(final String paginationInfoJson) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PaginationInfo paginationInfo = PaginationInfo.fromJson(paginationInfoJson);
                canGoNext = paginationInfo.isCanGoNext();
                canGoPrev = paginationInfo.isCanGoPrev();
                mPageCount = paginationInfo.getPageCount();
                if (!paginationInfo.getOpenPages().isEmpty()) {
                    // A refresh, or the view coming back, opens the page shown now.
                    mOpenPageRequestData = OpenPageRequest.fromIdref(paginationInfo.getOpenPages().get(0).getIdref());
                }
                // The cast holds only while a ReaderActivity is the current activity.
                ReaderActivity activity = (ReaderActivity) RefManager.getInstance().getCurrentActivity();
                activity.readerDidReachProgession(paginationInfo.getProgression());
                activity.updatePrevNextButtonVisibility();
            }
        });
    }

    @JavascriptInterface
    public void onMediaOverlayStatusChanged(final boolean isAvailable, final boolean isPlaying) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIsMoAvailable = isAvailable;
                mIsMoPlaying = isPlaying;
            }
        });
    }

    // ---- what the reader calls

    public boolean canGoPrev() {
        return canGoPrev;
    }

    /**
     * False at the first page: the reader then shows what comes before the book.
     */
    public boolean openPreviousPage() {
        if (!canGoPrev) {
            return false;
        }
        // While the book is not open, the turn is reported as done, but nothing is sent to the
        // page.
        if (mIsBookOpen) {
            mReadiumJSApi.openPageLeft();
        }
        return true;
    }

    /**
     * False at the last page: the reader then shows what comes after the book.
     */
    public boolean openNextPage() {
        if (!canGoNext) {
            return false;
        }
        if (mIsBookOpen) {
            mReadiumJSApi.openPageRight();
        }
        return true;
    }

    /**
     * Page numbers start at 1. A fixed-layout book opens the request the activity has just set for
     * this page; a reflowable one reaches the page through the bookmark, as when the reader opens.
     */
    public void openPage(int pageNumber) {
        // A reflowable book keeps the number as the bookmark, which takeOpenPageRequest turns into
        // a spine idref.
        if (!isFixedLayout()) {
            mBookmarkPageNumber = pageNumber;
        }
        // Before the book is open, the request waits: openBook takes it then.
        if (mIsBookOpen) {
            mReadiumJSApi.openPage(takeOpenPageRequest());
        }
    }

    /**
     * Page ids start at 0 and are spine positions. The book is opened again at that page.
     */
    public void openAndRefreshPageFromPageID(int pageId) {
        // Spine positions start at 0, unlike openPage's numbers; a position outside the spine
        // throws.
        mOpenPageRequestData = OpenPageRequest.fromIdref(getPackage().getSpineItems().get(pageId).getIdRef());
        // The request set here is what the open uses, unless a bookmark is pending.
        refreshPage();
    }

    /**
     * Opens the book again at the page shown last.
     */
    public void refreshPage() {
        // Before the page is ready, nothing is sent; onReaderInitialized opens the book with
        // whatever request is set by then.
        if (mIsReaderReady) {
            openBook();
        }
    }

    public void refreshPageUI() {
        ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).updatePrevNextButtonVisibility();
    }

    /**
     * The page to open the book at, for books that open at their first spine item.
     */
    public void setBookmarkPageNumber(int pageNumber) {
        mBookmarkPageNumber = pageNumber;
    }

    public void setOpenPageRequestData(OpenPageRequest openPageRequestData) {
        mOpenPageRequestData = openPageRequestData;
    }

    public int getPageCount() {
        // Before the first pagination report, one page per spine item: a spine of 12 items gives
        // 12.
        return mPageCount > 0 ? mPageCount : getPackage().getSpineItems().size();
    }

    /**
     * True while the renderer does not show the book, so a page must be opened by opening the book.
     */
    public boolean doesNeedToRefresh() {
        return !mIsBookOpen;
    }

    public void updateSettings(ViewerSettings viewerSettings) {
        // Before the page is ready, nothing is kept here; openBook reads the settings from
        // ReaderManager.
        if (mIsReaderReady) {
            mReadiumJSApi.updateSettings(viewerSettings);
        }
    }

    public boolean isZoomed() {
        return mIsZoomed;
    }

    public boolean isReaderPlaying() {
        return mIsMoPlaying;
    }

    public void toggleMediaPlayer() {
        if (mIsBookOpen) {
            mReadiumJSApi.toggleMediaOverlay();
        }
    }

    /**
     * The read mode: read to me (false, false), auto play (true, false), read by myself (false, true).
     */
    public void setMediaOverlaysParameters(boolean autoPlay, boolean readByMyself) {
        // Kept even before the page is ready, for onReaderInitialized to send.
        mAutoPlay = autoPlay;
        mReadByMyself = readByMyself;
        if (mIsReaderReady) {
            mReadiumJSApi.setMediaOverlays(autoPlay, readByMyself);
        }
    }

    // ----

    private Package getPackage() {
        // Looked up once per fragment. The Container must be in ContainerHolder under the
        // argument's pointer by the first call.
        if (mPackage == null) {
            mPackage = ContainerHolder.getInstance().get(getArguments().getLong(Constants.CONTAINER_ID)).getDefaultPackage();
        }
        return mPackage;
    }

    private boolean isFixedLayout() {
        // The first spine item's layout stands for the whole book.
        return getPackage().getSpineItems().get(0).isFixedLayout(getPackage());
    }

    /**
     * The page to open: the bookmark when one is set (it is used once), else the last request.
     */
    private OpenPageRequest takeOpenPageRequest() {
        // Bookmark page n is spine item n - 1: page 3 opens the third item.
        if (mBookmarkPageNumber > 1 && mBookmarkPageNumber <= getPackage().getSpineItems().size()) {
            mOpenPageRequestData = OpenPageRequest.fromIdref(getPackage().getSpineItems().get(mBookmarkPageNumber - 1).getIdRef());
        }
        // Cleared on every call, so a bookmark is used once.
        mBookmarkPageNumber = 0;
        if (mOpenPageRequestData == null) {
            // With no request yet, the one newInstance put in the arguments.
            mOpenPageRequestData = OpenPageRequest.fromJson(getArguments().getString(Constants.OPEN_PAGE_REQUEST_DATA));
        }
        return mOpenPageRequestData;
    }

    private void openBook() {
        // Every open sends the package, the current settings and the page again, so a refresh
        // carries all three.
        OpenBookData openBookData = new OpenBookData();
        openBookData.setPckg(getPackage());
        openBookData.setViewerSettings(ReaderManager.getInstance().getViewerSettings());
        openBookData.setOpenPageRequestData(takeOpenPageRequest());
        mReadiumJSApi.openBook(openBookData);
        // From here on, page commands from the reader are sent to the page.
        mIsBookOpen = true;
    }

    /**
     * Answers the renderer page's requests: the page itself from the assets, the book's files from the
     * open book under BOOK_PATH, by their path relative to the package file.
     */
    WebResourceResponse serve(WebView view, Uri url) {
        // Returning null lets the WebView load other origins from the network as usual.
        if (!url.toString().startsWith(ORIGIN)) {
            return null;
        }
        String path = url.getPath();
        try {
            // Only this exact URL gives the renderer page; a query string would miss it.
            if (url.toString().equals(READER_URL)) {
                return new WebResourceResponse("text/html", "utf-8", view.getContext().getAssets().open("reader/reader.html"));
            }
            if (path.startsWith(BOOK_PATH)) {
                // The href is the path after BOOK_PATH: /book/text/ch1.xhtml gives text/ch1.xhtml.
                String href = path.substring(BOOK_PATH.length());
                InputStream data = getPackage().getInputStream(href);
                if (data != null) {
                    // The media type comes from the package; the encoding is left null for the
                    // WebView to work out.
                    return new WebResourceResponse(getPackage().getMediaType(href), null, data);
                }
            }
        } catch (IOException e) {
            // answered as not found
        }
        // Anything else under ORIGIN, and any read that fails, gets an empty 404, so nothing under
        // ORIGIN reaches the network.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0]));
    }

    private class ReaderWebViewClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Called on a WebView background thread, not the UI thread.
            return serve(view, request.getUrl());
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // The first scale the page gets is its fitted size; above it, the page is zoomed in.
            if (mBaseScale == 0) {
                mBaseScale = oldScale;
            }
            // Back at the fitted scale or below it counts as not zoomed.
            mIsZoomed = newScale > mBaseScale;
        }
    }
}
