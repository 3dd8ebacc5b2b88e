/*
 * Opens one EPUB passed in the intent through the Readium SDK and runs the reading screen for it.
 * It checks the package for media overlays (audio book) and fixed layout, and picks the start page
 * from saved progression. It then builds the web view, navigation, popup menu and left and right
 * control fragments. ReaderManager swaps the main pane between the web view and the two control
 * fragments. Most navigation methods check which class ReaderManager showed last, switch back to
 * the web view with the matching animation, then forward the page request. Severe SDK errors
 * gathered during opening are shown one by one before the web view fragment is built, and
 * ContentManager notifications are received only between onResume and onPause.
 */
package com.obsazo.dsh_64.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.fragments.ReaderControlsLeftFragment;
import com.obsazo.dsh_64.fragments.ReaderControlsRightFragment;
import com.obsazo.dsh_64.fragments.ReaderNavigationFragment;
import com.obsazo.dsh_64.fragments.ReaderPopupMenuFragment;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.AlertManager;
import com.obsazo.dsh_64.managers.ConnectionManager;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.DMOManager;
import com.obsazo.dsh_64.managers.DownloadManager;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.ReaderManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.ShopManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.util.Callbacks;
import com.evtetec.Book;
import com.evtetec.BookProfile;
import com.evtetec.labs.readium.ContainerHolder;
import com.evtetec.labs.readium.ReaderWebViewFragment;
import com.evtetec.labs.readium.model.OpenPageRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.json.JSONException;
import org.readium.sdk.android.Container;
import org.readium.sdk.android.EPub3;
import org.readium.sdk.android.SdkErrorHandler;
import org.readium.sdk.android.SpineItem;

/**
 * Acts as the SDK error handler only while EPub3.openBook runs in onCreate, and as a
 * ContentManager listener for the numeric notification codes handled in notify.
 */
public class ReaderActivity extends AppCompatActivity implements ContentManager.NotificationListener, SdkErrorHandler {
    public final String TAG = getClass().getName();

    /**
     * Shared thumbnail list taken from ReaderManager and handed to the popup menu fragment.
     */
    private ArrayList<byte[]> m_Thumbs;
    private ReaderWebViewFragment m_ReaderWebViewFragment;

    private ReaderNavigationFragment m_ReaderNavigationFragment;
    private ReaderPopupMenuFragment  m_ReaderPopupMenuFragment;

    private ReaderControlsRightFragment m_ReaderControlsRightFragment;
    private ReaderControlsLeftFragment  m_ReaderControlsLeftFragment;

    private BookProfile	m_BookProfile;
    private String 		m_BookPath;
    /**
     * Default package of the opened container; the idref of its first spine item decides whether
     * page numbers map to idrefs (prefixes "pg" or "d_").
     */
    private org.readium.sdk.android.Package pckg;
    private Book		m_Book;

    /**
     * 0 means open from the start; onCreate only sets a larger value from saved progression, and
     * openPage overwrites it with the requested page.
     */
    private int 		m_PageNumberToOpen;

    private boolean 	m_IsFixedLayout = false;
    private boolean 	m_IsAudioBook = false;
    private boolean 	m_IsSampleBook = false;
    /**
     * Set when opening the popup menu paused playback, so hideReaderMenu knows to resume it and
     * clear the flag.
     */
    private boolean		m_NeedContinuePlaying = false;

    private boolean 	m_DidCreditReading = false;

    private Context 	currentContext;

    // Severe EPUB errors collected while the book is being opened
    private Stack<String> m_SdkErrorHandler_Messages = null;

    @Override
    protected void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);

        // While the activity is between onCreate and onResume, any system UI change is undone
        // through ReaderManager; onResume replaces this listener.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                ReaderManager.getInstance().hideSystemUI(getWindow().getDecorView());
            }
        });
        m_NeedContinuePlaying = false;
        m_DidCreditReading = false;

        // ModalManager keeps this activity until onDestroy sets the reference back to null.
        ModalManager.getInstance().m_Activity = this;

        setContentView(R.layout.activity_reader);

        // Get the passed Book
        m_Book = (Book)getIntent().getSerializableExtra("book");

        // Retrieve the book Profile
        m_BookProfile = RefManager.getInstance().getBookController().GetBookProfile(m_Book.getId());

        // Get passed Book Path
        m_BookPath = getIntent().getStringExtra("bookPath");

        m_Thumbs = ReaderManager.getInstance().m_Thumbnails;

        // Sample books always open at 0, and so does a saved progression of 0 or 1; for example,
        // progression 1 gives 0 while progression 5 gives 5.
        m_IsSampleBook = getIntent().getBooleanExtra("isSample", false);

        // Retrieve saved progression
        m_PageNumberToOpen = (m_BookProfile != null && m_BookProfile.getProgression() > 1 && !m_IsSampleBook) ? m_BookProfile.getProgression() : 0;
        Log.v(TAG, "Open page progression " + m_PageNumberToOpen);

        // Create NavigationFragment
        m_ReaderNavigationFragment = new ReaderNavigationFragment();

        // The popup menu gets the shared thumbnails and the book at creation, and later page
        // indexes through setCurrentPageIndex.
        m_ReaderPopupMenuFragment = ReaderPopupMenuFragment.newInstance(m_Thumbs, m_Book);

        // Create ControlFragments
        m_ReaderControlsRightFragment = new ReaderControlsRightFragment();

        m_ReaderControlsLeftFragment = new ReaderControlsLeftFragment();

        // A non-null stack turns collection on: handleSdkError pushes only while it exists, and
        // popSdkErrorHandlerMessage sets it to null once the messages are done or skipped.
        m_SdkErrorHandler_Messages = new Stack<String>();

        // The handler is set only around openBook, so errors reported while the book opens reach
        // handleSdkError; it is cleared right after.
        EPub3.setSdkErrorHandler(this);
        final Container container = EPub3.openBook(m_BookPath);
        EPub3.setSdkErrorHandler(null);

        // The native pointer is the key in ContainerHolder, and the same value becomes the
        // callback's container id passed to ReaderWebViewFragment.newInstance.
        ContainerHolder.getInstance().put(container.getNativePtr(), container);

        pckg = container.getDefaultPackage();

        // Any spine item with a non-empty media_overlay_id marks the book as audio; a
        // JSONException on one item leaves the flag as it was and the loop continues.
        m_IsAudioBook = false;

        for (SpineItem spineItem : pckg.getSpineItems()) {
            try {
                if (spineItem.toJSON().has("media_overlay_id") && spineItem.toJSON().getString("media_overlay_id").length() > 0) {
                    m_IsAudioBook = true;
                }
            } catch (JSONException e) {

            }
        }
        Log.v(TAG, "Package isAudioBook = " + m_IsAudioBook);

        // Fixed layout is decided from the first spine item alone.
        m_IsFixedLayout = pckg.getSpineItems().get(0).isFixedLayout(pckg);
        Log.v(TAG, "Package isFixedLayout = " + m_IsFixedLayout);

        // once() builds the web view fragment. By default it opens the first spine item. In a
        // fixed-layout book whose ids start with "pg" or "d_" and with a saved page above 1, say
        // 5, it instead opens the idref from convertPageNumberToIdRef(5, "pg").
        SdkErrorHandlerMessagesCompleted callback = new SdkErrorHandlerMessagesCompleted(container.getNativePtr()) {
                @Override
                public void once() {
                    if(pckg != null) {
                        String _id = pckg.getSpineItems().get(0).getIdRef();
                        if (m_IsFixedLayout && m_PageNumberToOpen > 1 && (_id.startsWith("pg") || _id.startsWith("d_"))) {
                            _id = OpenPageRequest.convertPageNumberToIdRef(m_PageNumberToOpen, _id.substring(0, 2));
                        }

                        OpenPageRequest open_this_page = OpenPageRequest.fromIdref(_id);

                        m_ReaderWebViewFragment = ReaderWebViewFragment.newInstance(m_containerId, open_this_page.toJson().toString());

                        // Reflowable books always open the first spine item and reach the saved
                        // position through the bookmark page number instead.
                        if (!m_IsFixedLayout) {
                            m_ReaderWebViewFragment.setBookmarkPageNumber(m_PageNumberToOpen);
                        }

                        // After the EPUB warnings, onCreate has set the reader up with no page yet: it shows now.
                        if (m_ReaderNavigationFragment.isAdded() && ReaderManager.getInstance().GetLastClassInstantiated() == null) {
                            ReaderManager.getInstance().goTo(m_ReaderWebViewFragment, 0, 0);
                        }
                    }
                }
        };
        // When no severe error was collected, done() runs once() right here, synchronously. The
        // web view fragment then exists before ReaderManager.init below. When messages were
        // collected, once() runs only after the user chooses "Ignore all" on a dialog, and
        // shows the page itself where ReaderManager.init below had none to show.
        popSdkErrorHandlerMessage(this, callback);

        // Later calls such as readAgain cast RefManager's current activity back to ReaderActivity,
        // so it must be this instance.
        RefManager.getInstance().setCurrentActivity(this);
        AlertManager.getInstance().setCurrentActivity(this);
        ConnectionManager.getInstance().init(this);

        FragmentTransaction fragmentTransaction_Navigation = getSupportFragmentManager().beginTransaction();
        fragmentTransaction_Navigation.replace(R.id.reader_navigation_fragment, m_ReaderNavigationFragment);
        fragmentTransaction_Navigation.commit();


        // The start pane is chosen from the same first idref used in once(): non-audio books
        // always start on the web view.
        String _id = pckg.getSpineItems().get(0).getIdRef();

        // Audio books start on the left controls unless a saved page above 1 maps to a "pg"/"d_"
        // idref; for example, an audio book with progression 0 shows the left controls, while one
        // with progression 7 and "pg" ids shows the web view.
        if((m_PageNumberToOpen > 1 && (_id.startsWith("pg") || _id.startsWith("d_"))) || !m_IsAudioBook) {
            ReaderManager.getInstance().init(this, m_ReaderWebViewFragment);
        }
        else {
            ReaderManager.getInstance().init(this, m_ReaderControlsLeftFragment);
        }


        FragmentTransaction fragmentTransaction_MenuPopup = getSupportFragmentManager().beginTransaction();
        fragmentTransaction_MenuPopup.replace(R.id.reader_menu_fragment, m_ReaderPopupMenuFragment);
        fragmentTransaction_MenuPopup.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any loading modal left from the screen that launched the reader is stopped once this
        // activity is visible.
        ModalManager.getInstance().stopLoading();
        DMOManager.getInstance().logEventAppForeground(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // FLAG_SECURE blocks screenshots and display on non-secure screens while reading.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        updatePrevNextButtonVisibility();
        // The popup menu is hidden on every resume, so it never comes back open; this needs the
        // fragment's view to exist by now.
        m_ReaderPopupMenuFragment.getView().setVisibility(View.GONE);
        ReaderManager.getInstance().hideSystemUI(getWindow().getDecorView());
        // From here on, any system UI change reapplies immersive sticky full-screen flags
        // directly.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
        // Both listeners are removed in onPause, so notifications reach them only while the
        // activity is resumed.
        ContentManager.addNotificationListener(this);
        ContentManager.addNotificationListener(ReaderManager.getInstance());
    }

    /**
     * The previous button shows for an audio book unless the left controls are showing. For other
     * books it shows only when the web view can go back, and it also shows on the right controls.
     * The next button hides only on the right controls; for example, a plain book on its first
     * page shows next but not previous.
     */
    public void updatePrevNextButtonVisibility() {
        boolean _isShow = (m_IsAudioBook && ReaderManager.getInstance().GetLastClassInstantiated() != ReaderControlsLeftFragment.class) || (!m_IsAudioBook && m_ReaderWebViewFragment != null && m_ReaderWebViewFragment.canGoPrev()) || (ReaderManager.getInstance().GetLastClassInstantiated() == ReaderControlsRightFragment.class);
        m_ReaderNavigationFragment.showPrevButton(_isShow);

        _isShow = ReaderManager.getInstance().GetLastClassInstantiated() == ReaderControlsRightFragment.class ? false : true;
        m_ReaderNavigationFragment.showNextButton(_isShow);
    }

    @Override
    protected void onPause() {
        // Listeners are removed before super.onPause, matching their registration after
        // super.onResume.
        ContentManager.removeNotificationListener(this);
        ContentManager.removeNotificationListener(ReaderManager.getInstance());
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        DMOManager.getInstance().logEventAppBackground(false);
        // The book cache is deleted on every stop, including a switch to another app.
        RefManager.getInstance().getBookController().DeleteReadiumBookCache();

        HashMap<String, Object> _data_1 = new HashMap<String, Object>();
        _data_1.put("book_id", m_Book.getId());

        // Code 800 with the book id tells other ContentManager listeners the reader stopped.
        ContentManager.dispatchNotification(800, _data_1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ModalManager.getInstance().m_Activity = null;
        // Clears singleton references to this activity and its dialogs so they do not outlive it.
        ReaderManager.getInstance().clearReferences();
        ModalManager.getInstance().clearLastDialog();
        Callbacks.setFadeOutCallback(null);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open ReaderManager dialog; only a back press with no dialog open
        // leaves the reader.
        if (ReaderManager.getInstance().getCurrentDialog() != null) {
            ReaderManager.getInstance().closeDialog();
        } else {
            goBackToMainActivity();
        }
    }

    /**
     * Closes any open dialog and tells DMOManager to skip its next event before leaving.
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing main menu instance forward, and finish()
     * removes the reader.
     */
    public void goBackToMainActivity() {
        if (ReaderManager.getInstance().getCurrentDialog() != null) {
            ReaderManager.getInstance().closeDialog();
        }
        DMOManager.getInstance().doNotLogNextEvent();
        Intent _intent_MainActivity = new Intent(getApplicationContext(), MainMenuActivity.class);
        _intent_MainActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(_intent_MainActivity);
        finish();
    }

    /**
     * Clears the reading credit, shows the left controls for audio books or the web view from
     * whichever control pane is showing, then reloads page id 0 and sets the menu index to 1.
     */
    public void readAgain() {
        setDidCreditReading(false);
        if(m_IsAudioBook) {
            showReaderControlsLeftFragment();
        }
        else if(ReaderManager.getInstance().GetLastClassInstantiated() == ReaderControlsLeftFragment.class) {
            ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).showReaderWebViewFragment(true);
        }
        else if(ReaderManager.getInstance().GetLastClassInstantiated() == ReaderControlsRightFragment.class) {
            ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).showReaderWebViewFragment(false);
        }

        m_ReaderWebViewFragment.openAndRefreshPageFromPageID(0);
        m_ReaderPopupMenuFragment.setCurrentPageIndex(1);
    }

    public void hideReaderMenu() {
        // The view is set to GONE only when the fade-out ends, through the global fade-out
        // callback that onDestroy clears.
        Callbacks.setFadeOutCallback(new Callbacks.FadeOutCallback() {
            @Override
            public void onAnimationEnd() {
                m_ReaderPopupMenuFragment.getView().setVisibility(View.GONE);
            }
        });
        DSHStyleHelper.playFadeOut(this, m_ReaderPopupMenuFragment.getView());
        // Playback resumes only if showReaderPopupMenuFragment paused it.
        if(m_NeedContinuePlaying) {
            ReaderWebViewFragment.getInstance().toggleMediaPlayer();
            m_NeedContinuePlaying = false;
        }
    }

    public void showReaderControlsLeftFragment() {
        ReaderManager.getInstance().goTo(m_ReaderControlsLeftFragment, R.anim.enter_from_left, R.anim.exit_to_right);
        updatePrevNextButtonVisibility();
    }

    /**
     * Playback is paused while the menu is open, and m_NeedContinuePlaying records that it must be
     * resumed on close.
     */
    public void showReaderPopupMenuFragment() {
        m_ReaderPopupMenuFragment.setPlaybackButton(m_ReaderWebViewFragment.isReaderPlaying());
        if(m_ReaderWebViewFragment.isReaderPlaying()) {
            ReaderWebViewFragment.getInstance().toggleMediaPlayer();
            m_NeedContinuePlaying = true;
        }
        m_ReaderPopupMenuFragment.open();
        m_ReaderPopupMenuFragment.getView().setVisibility(View.VISIBLE);
        DSHStyleHelper.playFadeIn(this, m_ReaderPopupMenuFragment.getView());
    }

    public void showReaderControlsRightFragment() {
        ReaderManager.getInstance().goTo(m_ReaderControlsRightFragment, R.anim.enter_from_right, R.anim.exit_to_left);
        updatePrevNextButtonVisibility();
    }

    /**
     * true slides the web view in from the right (coming from the left controls); false slides it
     * in from the left (coming from the right controls).
     */
    public void showReaderWebViewFragment(boolean animFromRightToLeft) {
        ReaderManager.getInstance().goTo(m_ReaderWebViewFragment, animFromRightToLeft ?  R.anim.enter_from_right : R.anim.enter_from_left, animFromRightToLeft ? R.anim.exit_to_left : R.anim.exit_to_right);
        updatePrevNextButtonVisibility();
    }

    public void showCollectStarsDialog() {
        HashMap<String, Object> _param = new HashMap<String, Object>();
        _param.put("book", m_Book);
        ModalManager.getInstance().show(ModalManager.MODAL_TYPE.COLLECT_STAR, _param);
    }

    /**
     * A false result means there is no earlier page; only audio books then move to the left
     * controls, while other books stay put.
     */
    public void openPreviousPage() {
        if(!m_ReaderWebViewFragment.openPreviousPage()) {
            if(m_IsAudioBook) {
                showReaderControlsLeftFragment();
            }
        }
    }

    /**
     * A false result means the last page was reached; every book then moves to the right controls.
     */
    public void openNextPage() {
        if(!m_ReaderWebViewFragment.openNextPage()) {
            showReaderControlsRightFragment();
        }
    }

    /**
     * Stores the page. For "pg"/"d_" ids it builds the idref from the number, e.g. page 12 with
     * "d_" becomes convertPageNumberToIdRef(12, "d_"), unlike onCreate with no fixed-layout or
     * above-1 condition. It then sets the request, switches back to the web view if a control pane
     * shows, and opens the page.
     */
    public void openPage(int pageNumber) {
        m_PageNumberToOpen = pageNumber;
        String _id = pckg.getSpineItems().get(0).getIdRef();
        if (_id.startsWith("pg") || _id.startsWith("d_")) {
            _id = OpenPageRequest.convertPageNumberToIdRef(pageNumber, _id.substring(0,2));
        }
        OpenPageRequest open_this_page = OpenPageRequest.fromIdref(_id);

        m_ReaderWebViewFragment.setOpenPageRequestData(open_this_page);

        if(ReaderManager.getInstance().GetLastClassInstantiated() == ReaderControlsLeftFragment.class) {
            showReaderWebViewFragment(true);
        }
        else if(ReaderManager.getInstance().GetLastClassInstantiated() == ReaderControlsRightFragment.class) {
            showReaderWebViewFragment(false);
        }

        m_ReaderWebViewFragment.openPage(pageNumber);
    }

    /**
     * Same pane switching as openPage, but it opens and refreshes by page id without building an
     * idref.
     */
    public void openPageFromID(int _id) {
        if(ReaderManager.getInstance().GetLastClassInstantiated() == ReaderControlsLeftFragment.class) {
            showReaderWebViewFragment(true);
        }
        else if(ReaderManager.getInstance().GetLastClassInstantiated() == ReaderControlsRightFragment.class) {
            showReaderWebViewFragment(false);
        }
        m_ReaderWebViewFragment.openAndRefreshPageFromPageID(_id);
    }

    /**
     * Does nothing for fixed-layout books; otherwise it returns to the web view and refreshes its
     * current page.
     */
    public void openLastReflowablePage() {
        if(!isBookFixedLayout()) {
            if(ReaderManager.getInstance().GetLastClassInstantiated() == ReaderControlsLeftFragment.class) {
                showReaderWebViewFragment(true);
            }
            else if(ReaderManager.getInstance().GetLastClassInstantiated() == ReaderControlsRightFragment.class) {
                showReaderWebViewFragment(false);
            }
            m_ReaderWebViewFragment.refreshPage();
        }
    }

    public void openFontSettings() {
        HashMap<String, Object> _param = new HashMap<String, Object>();
        _param.put("book", m_Book);
        ModalManager.getInstance().show(ModalManager.MODAL_TYPE.FONT_SETTINGS, _param);
    }

    /**
     * Progression is saved for purchased books only, never for samples, but the popup menu index
     * follows it either way.
     */
    public void readerDidReachProgession(int _progression) {
        Log.v(TAG, "Set progression: " + _progression);
        if(!m_IsSampleBook) {
            RefManager.getInstance().getBookController().SetBookProgression(m_Book.getId(), _progression);
        }
        m_ReaderPopupMenuFragment.setCurrentPageIndex(_progression);
    }

    /**
     * Ownership is asked of the book controller on every call rather than cached.
     */
    public boolean isBookOwned() {
        return RefManager.getInstance().getBookController().IsBookPurchased(m_Book);
    }

    public boolean isBookFixedLayout() {
        return m_IsFixedLayout;
    }

    public boolean isAudioBook() {
        return m_IsAudioBook;
    }

    public boolean isSampleBook() {
        return m_IsSampleBook;
    }

    public boolean didCreditReading() {
        return m_DidCreditReading;
    }
    public void setDidCreditReading(boolean _didCreditReading) {
        m_DidCreditReading = _didCreditReading;
    }

    // Runs once() only on the first call to done()
    protected abstract class SdkErrorHandlerMessagesCompleted {

        /**
         * Set only after once() returns, so a later done() call, such as a cancel after the stack
         * is empty, does nothing.
         */
        boolean m_isDoneOnce = false;
        /**
         * Container native pointer that once() passes to ReaderWebViewFragment.newInstance.
         */
        long m_containerId;

        public SdkErrorHandlerMessagesCompleted(final long containerId) {
            m_isDoneOnce = false;
            m_containerId = containerId;
        }

        public void done() {

            if (!m_isDoneOnce) {

                once();

                m_isDoneOnce = true;
            }
        }

        public abstract void once();
    }

    /**
     * Shows the collected messages newest first, because the stack pops in reverse order. With
     * none collected it calls done() at once, and an empty stack is set to null first so
     * collection stops. Example: three messages and "Ignore" each time shows three dialogs, and
     * the fourth call finds the stack empty and calls done().
     */
    private void popSdkErrorHandlerMessage(Context ctx, final SdkErrorHandlerMessagesCompleted callback) {

        if (m_SdkErrorHandler_Messages == null) {

            callback.done();

            return;
        }

        if (m_SdkErrorHandler_Messages.size() == 0) {

            m_SdkErrorHandler_Messages = null;

            callback.done();

            return;
        }

        String msg = m_SdkErrorHandler_Messages.pop();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);
        alertBuilder.setTitle("EPUB warning");
        alertBuilder.setMessage(msg);
        // Back and outside touches cannot close the dialog, so it closes only through its two
        // buttons.
        alertBuilder.setCancelable(false);
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Dropping the stack discards the remaining messages, so "Ignore all" finishes in
                // one step.
                m_SdkErrorHandler_Messages = null;

                callback.done();
            }
        });
        alertBuilder.setPositiveButton("Ignore",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VibrationManager.vibrate();
                        // dismiss() does not fire the cancel listener, so this button shows the
                        // next message itself, which calls done() once none remain.
                        dialog.dismiss();
                        popSdkErrorHandlerMessage(ReaderActivity.this, callback);
                    }
                });
        alertBuilder.setNegativeButton("Ignore all",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VibrationManager.vibrate();
                        // cancel() fires the cancel listener above, which clears the stack and
                        // calls done().
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    @Override
    public boolean handleSdkError(String _message, boolean _isSevereEpubError) {
        System.out.println("SdkErrorHandler: " + _message + " (" + (_isSevereEpubError ? "warning" : "info") + ")");

        if (m_SdkErrorHandler_Messages != null) {
            if (_isSevereEpubError) {
                m_SdkErrorHandler_Messages.push(_message);
            }
        }

        return true;
    }

    public void UnlockBook(Context _currentContext) {
        // Starts the ShopManager unlock for this book, with "sample" as the source.
        ShopManager.getInstance().UnlockBook(_currentContext, m_Book, "sample");
    }

    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
        // Code 12 syncs books and toggles the purchased book's download. Code 15 does the same for
        // the read book, but only if it is not already queued. Code 910 ends loading and leaves
        // the reader, and code 2000 shows an error dialog. Other codes are ignored.
        switch (i_NotificationType) {
            case 12:
                Book _purchasedBook = (Book) i_Data.get("book");

                RefManager.getInstance().getBookController().SyncUserBookWithServer();

                DownloadManager.getInstance().getQueue().ToggleDownloadForBook(_purchasedBook, false);
                break;
            case 15:
                Log.v(TAG, "NOTIFICATION_BOOK_READ");
                Book _selectedBook = (Book) i_Data.get("book");


                RefManager.getInstance().getBookController().SyncUserBookWithServer();

                if (!DownloadManager.getInstance().getQueue().IsBookInDownloadQueue(_selectedBook)) {
                    DownloadManager.getInstance().getQueue().ToggleDownloadForBook(_selectedBook, false);
                }
                break;
            case 910:
                Log.v(TAG, "NOTIFICATION_SYNC_USER_BOOKS_COMPLETE");
                ModalManager.getInstance().stopLoading();
                goBackToMainActivity();
                break;
            case 2000: {
                ModalManager.getInstance().stopLoading();
                // Notification 2000 must carry a com.evtetec.Error under "error". Its description
                // is shown in the dialog.
                final com.evtetec.Error _error = (com.evtetec.Error) i_Data.get("error");
                AlertManager.getInstance().createEventDialog("An error occurred", _error.getErrorDescription(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VibrationManager.vibrate();
                        dialog.dismiss();
                    }
                }, currentContext);
                break;
            }
        }
    }

    /**
     * Null until once() has run, which can wait until the user closes the EPUB warning dialogs.
     */
    public ReaderWebViewFragment getReaderWebViewFragment() {
        return m_ReaderWebViewFragment;
    }

    public Book getBook() {
        return m_Book;
    }

    public void refreshHeaderInfo() {
        // Only the web view page UI is redrawn; the other fragments are not touched.
        m_ReaderWebViewFragment.refreshPageUI();
    }

    /**
     * True from opening the popup menu during playback until hideReaderMenu resumes it.
     */
    public boolean doNeedContinuePlaying() {
        return m_NeedContinuePlaying;
    }


}
