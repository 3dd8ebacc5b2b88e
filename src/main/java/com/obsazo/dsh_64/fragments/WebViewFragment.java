/*
 * Shows a URL in an embedded web view and decides, link by link, what happens when the page
 * navigates. Links to the portal host or its subdomains load inside the view. Other web links and
 * mailto links are held behind an age-gate modal, then opened outside the app. Links with the dsh
 * scheme are treated as commands: they sync the user or books, or open a book. Page start and
 * finish drive the app's shared loading indicator.
 */
package com.obsazo.dsh_64.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.managers.AlertManager;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.ProfileManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.widgets.DSHWebView;
import com.evtetec.Book;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WebViewFragment extends Fragment
{
    private final String TAG = this.getClass().getName();

    /**
     * Portal host that may load inside the view; isPortalHost also accepts any subdomain of it.
     */
    public static final String HOSTNAME = "readerportal.example";
    public static final String KEY_URL = "url";


    private View m_rootView;
    private DSHWebView m_WebView;
    private String m_Url;

    /**
     * The URL is kept in the arguments bundle, so it is still there when the fragment is
     * recreated; onCreate reads it back.
     */
    public static WebViewFragment newInstance(String i_Url)
    {
        WebViewFragment _fragment = new WebViewFragment();
        Bundle args = new Bundle();

        args.putString(KEY_URL, i_Url);
        _fragment.setArguments(args);
        return _fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_Url = getArguments().getString(KEY_URL);
    }

    @Override
    public View onCreateView(LayoutInflater i_Inflater, ViewGroup i_Container, Bundle i_SavedInstanceState)
    {
         m_rootView = i_Inflater.inflate(R.layout.fragment_webview, i_Container, false);
        m_WebView = (DSHWebView)m_rootView.findViewById(R.id.content_webview);

        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // JavaScript and DOM storage are turned on before the first load, so the initial page
        // already runs with them.
        m_WebView.getSettings().setJavaScriptEnabled(true);
        m_WebView.getSettings().setDomStorageEnabled(true);

        // The client is attached before loadUrl, so the first page's start and finish callbacks
        // reach the loading indicator.
        m_WebView.setWebViewClient(new DSHWebViewClient());

        m_WebView.loadUrl(m_Url);

    }

    /**
     * Builds the click handler for the external-link alert: after a vibration it hands the
     * captured URL to whichever activity handles ACTION_VIEW.
     */
    private DialogInterface.OnClickListener getDialogCallbackWithURL(final String i_Url)
    {
        return new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                VibrationManager.vibrate();
                Intent intent =new Intent(Intent.ACTION_VIEW).setData(Uri.parse(i_Url));
                startActivity(intent);
            }
        };
    }


    /**
     * Takes the bookId query value from a dsh readBook link and searches the user's books by id.
     * It dispatches notification 14 with the match under "book". With a query of bookId=42, only a
     * book whose id equals "42" is opened. No query value, or no matching book, does nothing.
     */
    private void handleReadBook(String i_Url)
    {
        String _bookId = DSHContentHelper.getValueFromQuery("bookId", i_Url);
        if(_bookId != null)
        {
            Book _bookToOpen = null;
            List<Book> _userBook = RefManager.getInstance().getBookController().GetUserBooks();
            for(Book _book : _userBook)
            {
                if(_book.getId().equals(_bookId))
                {
                    _bookToOpen = _book;
                    break;
                }
            }

            if(_bookToOpen != null)
            {
                HashMap<String, Object> data = new HashMap<>();
                data.put("book", _bookToOpen);
                ContentManager.dispatchNotification(14, data);
            }
        }
    }

    private class DSHWebViewClient extends WebViewClient implements Serializable
    {
        private boolean isPortalHost(String i_Host)
        {
            if(i_Host == null)
            {
                return false;
            }
            String _host = i_Host.toLowerCase(Locale.US);
            return _host.equals(HOSTNAME) || _host.endsWith("." + HOSTNAME);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url)
        {
            // Returning true stops the web view from loading the URL itself; only portal links and
            // unknown schemes reset this to false.
            boolean _overridden = true;
            final Uri _uri = Uri.parse(url);
            // The age-gate modal is given an empty parameter map; what happens after the gate
            // lives only in the callbacks set on ContentManager.
            final HashMap<String,Object> param = new HashMap<String,Object>();
            Log.v(TAG, "host: " + _uri.getHost());
            Log.v(TAG, "scheme: " + _uri.getScheme());

            switch(_uri.getScheme())
            {
                case "http":
                case "https":
                {

                    if(!isPortalHost(_uri.getHost()))
                    {
                        // The callback is stored before the modal opens. Passing the gate shows
                        // the external-link alert, whose button opens the URL outside the app.
                        // Dismissing does nothing.
                        ContentManager.setAgeGateCallback(new ContentManager.AgeGateCallback()
                        {
                            @Override
                            public void onValidate()
                            {
                                AlertManager.getInstance().show(AlertManager.ALERT_TYPE.OPEN_EXTERNAL_LINK, getDialogCallbackWithURL(url), getContext());
                            }

                            @Override
                            public void onDismiss()
                            {}
                        });
                        ModalManager.getInstance().show(ModalManager.MODAL_TYPE.AGE_GATE, param);
                    }
                    else
                    {
                        _overridden = false;
                    }

                    break;
                }

                case "mailto":
                {
                    ContentManager.setAgeGateCallback(new ContentManager.AgeGateCallback()
                    {
                        @Override
                        public void onValidate()
                        {
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(_uri);
                            intent.putExtra(Intent.EXTRA_TEXT, ProfileManager.getInstance().getDefaultBodyMail());

                            // The mail intent is started only if some activity can handle it, so a
                            // device without a mail app does nothing instead of failing.
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                            {
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onDismiss()
                        {}
                    });
                    ModalManager.getInstance().show(ModalManager.MODAL_TYPE.AGE_GATE, param);
                    break;
                }

                case "dsh":
                {
                    String host = _uri.getHost();
                    // The host names the command. An unknown command does nothing, but the link is
                    // still swallowed because the override flag stays true.
                    switch(host)
                    {
                        case "syncBooks":
                            //Synchronising books with server
                            RefManager.getInstance().getUserController().SyncUserFromServer();
                            RefManager.getInstance().getUserController().SyncUserProfilesFromServer();
                            RefManager.getInstance().getBookController().SyncUserBookWithServer();
                            break;
                        case "refreshUser":
                            //Refresh the user
                            RefManager.getInstance().getUserController().SyncUserFromServer();
                            RefManager.getInstance().getUserController().SyncUserProfilesFromServer();
                            break;
                        case "readBook":
                            handleReadBook(url);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                {
                    // Any other scheme is left to the web view to load as usual.
                    _overridden = false;
                }
            }

            return _overridden;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            // Start and stop are paired across onPageStarted and onPageFinished, so the shared
            // loading indicator covers each page load.
            ModalManager.getInstance().startLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            ModalManager.getInstance().stopLoading();
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url)
        {
            super.onPageCommitVisible(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
        {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // Only the base handling runs here, and the base WebViewClient cancels a load that has
            // an SSL error.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
        {
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onUnhandledInputEvent(WebView view, InputEvent event)
        {
            super.onUnhandledInputEvent(view, event);
        }
    }
}
