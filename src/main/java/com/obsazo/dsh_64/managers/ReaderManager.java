package com.obsazo.dsh_64.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.activities.ReaderActivity;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.SharedPrefHelper;
import com.evtetec.Achievement;
import com.evtetec.Book;
import com.evtetec.ProfileRank;
import com.evtetec.labs.readium.ReaderWebViewFragment;
import com.evtetec.labs.readium.model.ViewerSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Singleton for the reader screen, as NavigationManager is for the main menu: which page or
 * controls fragment is shown, the immersive mode, the reader dialog in front, the viewer settings,
 * and the end-of-book sequence. That sequence runs one dialog at a time: collect stars, then a
 * level up when a rank was reached, then each new achievement; every next dialog waits until the
 * one in front has gone (its onPause calls releaseAchievements).
 */
public class ReaderManager implements ContentManager.NotificationListener {

    private final String TAG = getClass().getName();

    /**
     * The layout flags keep the content laid out as if the bars were hidden, so it does not jump
     * when a swipe brings them back for a moment.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private static ReaderManager m_Instance;

    /**
     * Page thumbnails of the book being opened, handed over by the main menu before it starts the
     * reader.
     */
    public ArrayList<byte[]> m_Thumbnails;

    private ReaderActivity m_Activity;
    private Class<?> m_LastClassInstantiated;
    private DialogFragment m_CurrentDialog;

    /** Kept for the life of the app, so a font size chosen in one book stays for the next. */
    private ViewerSettings m_ViewerSettings;

    // End-of-book sequence
    private boolean m_IsShowingPopups = false;
    private boolean m_HasAskedAchievements = false;
    private ProfileRank m_PendingRank;
    private final LinkedList<Achievement> m_PendingAchievements = new LinkedList<Achievement>();
    private final Handler m_Handler = new Handler(Looper.getMainLooper());

    private final Runnable m_ShowNextPopupRunnable = new Runnable() {
        @Override
        public void run() {
            showNextPopup();
        }
    };

    /**
     * There is no locking, so two threads calling this at once could each create an instance.
     */
    public static ReaderManager getInstance() {
        if (m_Instance == null) {
            m_Instance = new ReaderManager();
        }
        return m_Instance;
    }

    private ReaderManager() {
    }

    /**
     * Called once per opened book, with the fragment to show first. Each call counts one more book
     * opened by the current reader.
     */
    public void init(ReaderActivity i_Activity, Fragment i_InitialFragment) {
        m_Activity = i_Activity;
        // State left by the previous book is dropped before the new one is counted and shown.
        m_LastClassInstantiated = null;
        m_CurrentDialog = null;
        resetShowingPopups();

        String _key = DSHContentHelper.concatenateKeyUserId(SharedPrefHelper.KEY_BOOK_OPEN_COUNT);
        // The count is kept per user through the concatenated key. With no stored value it starts
        // at 0, so the first open stores 1.
        SharedPrefHelper.putInt(i_Activity, _key, SharedPrefHelper.getInt(i_Activity, _key, 0) + 1);

        goTo(i_InitialFragment, 0, 0);
    }

    /**
     * Replaces the page or controls fragment with the given one, sliding with the given
     * animations (0 for none).
     */
    public void goTo(Fragment i_Target, int i_EnterAnim, int i_ExitAnim) {
        if (m_Activity == null || i_Target == null) {
            Log.w(TAG, "goTo without a reader or a fragment");
            return;
        }
        m_LastClassInstantiated = i_Target.getClass();

        FragmentTransaction _ft = m_Activity.getSupportFragmentManager().beginTransaction();
        _ft.setCustomAnimations(i_EnterAnim, i_ExitAnim);
        _ft.replace(R.id.reader_content_fragment, i_Target);
        // The replace still goes through after the activity has saved its state; it is lost if
        // that state is later restored.
        _ft.commitAllowingStateLoss();
    }

    /**
     * The class of the fragment last shown by goTo: ReaderWebViewFragment,
     * ReaderControlsLeftFragment or ReaderControlsRightFragment.
     */
    public Class<?> GetLastClassInstantiated() {
        return m_LastClassInstantiated;
    }

    /**
     * The reader dialog shown by this manager, while it is on screen; null otherwise.
     */
    public DialogFragment getCurrentDialog() {
        // A dialog the user or the system has dismissed is no longer added. Forgetting it here
        // lets the next dialog of the sequence be shown.
        if (m_CurrentDialog != null && (!m_CurrentDialog.isAdded() || m_CurrentDialog.isRemoving())) {
            m_CurrentDialog = null;
        }
        return m_CurrentDialog;
    }

    /**
     * Closes the reader dialog if it is in front, and forgets it. A dialog calling this while it
     * goes away is only forgotten.
     */
    public void closeDialog() {
        DialogFragment _dialog = getCurrentDialog();
        // A dialog that is already pausing is not resumed, so a dialog calling this from onPause
        // is only forgotten, not dismissed twice.
        if (_dialog != null && _dialog.isResumed()) {
            _dialog.dismissAllowingStateLoss();
        }
        m_CurrentDialog = null;
    }

    /**
     * Full screen with hidden system bars that come back only for a moment on a swipe. A null
     * view (one not created yet) is ignored.
     */
    public void hideSystemUI(View i_View) {
        if (i_View != null) {
            i_View.setSystemUiVisibility(IMMERSIVE_FLAGS);
        }
    }

    /**
     * Start of the end-of-book sequence, once per reading of a full book: the collect stars dialog
     * (which marks the book completed).
     */
    public void didFinishReadingBook() {
        if (m_Activity == null) {
            return;
        }
        // Any leftover sequence is cleared first, so popups queued from an earlier reading are not
        // shown.
        resetShowingPopups();
        m_IsShowingPopups = true;
        m_Activity.showCollectStarsDialog();
        // Without this step showNextPopup could find no current dialog and put the next one on top
        // of collect stars.
        takeShownDialog();
    }

    /**
     * The stars just collected reached a new rank: its dialog follows the collect stars dialog.
     */
    public void OnLevelUp() {
        // Level ups outside a sequence are ignored. The rank is read now and shown after the
        // current dialog has gone.
        if (m_IsShowingPopups) {
            m_PendingRank = DSHContentHelper.getCurrentRank();
        }
    }

    /**
     * Called by each dialog of the sequence when it pauses. The first call asks the server for
     * the achievements the completed book unlocked (the unseen ones come once they are synced);
     * the next dialog is shown once the current one has gone (a dialog paused with its screen
     * stays in front).
     */
    public void releaseAchievements() {
        if (!m_IsShowingPopups) {
            return;
        }
        if (!m_HasAskedAchievements) {
            // The flag is set before the calls, so later pauses in the same sequence do not ask
            // again.
            m_HasAskedAchievements = true;
            RefManager.getInstance().getAchievementController().SyncAchievementsWithServer();
            RefManager.getInstance().getAchievementController().GetUnseenAchievements();
        }
        // Posted rather than called, so the check runs after the pausing dialog has gone. A dialog
        // still in front makes showNextPopup return; the next pause or notification tries again.
        m_Handler.post(m_ShowNextPopupRunnable);
    }

    /**
     * Ends any sequence in progress, e.g. when the book is read again.
     */
    public void resetShowingPopups() {
        m_IsShowingPopups = false;
        m_HasAskedAchievements = false;
        m_PendingRank = null;
        m_PendingAchievements.clear();
        // A posted runnable is removed, so it cannot show a dialog after the reset.
        m_Handler.removeCallbacks(m_ShowNextPopupRunnable);
    }

    private void showNextPopup() {
        // At most one dialog is shown per call, and none while one is in front. The pending rank
        // always goes before the achievements.
        if (!m_IsShowingPopups || m_Activity == null || m_Activity.isFinishing() || getCurrentDialog() != null) {
            return;
        }
        HashMap<String, Object> _data = new HashMap<String, Object>();
        if (m_PendingRank != null) {
            _data.put("profile_rank", m_PendingRank);
            // Cleared before showing, so the level up appears only once.
            m_PendingRank = null;
            ModalManager.getInstance().show(ModalManager.MODAL_TYPE.LEVEL_UP, _data);
            takeShownDialog();
        } else if (!m_PendingAchievements.isEmpty()) {
            _data.put("achievement", m_PendingAchievements.removeFirst());
            ModalManager.getInstance().show(ModalManager.MODAL_TYPE.ACHIEVEMENT, _data);
            takeShownDialog();
        }
    }

    /**
     * The dialog ModalManager just showed becomes the current one. Its transaction is run at once,
     * so the dialog counts as on screen from here on.
     */
    private void takeShownDialog() {
        m_Activity.getSupportFragmentManager().executePendingTransactions();
        m_CurrentDialog = ModalManager.getInstance().getDialog();
    }

    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
        switch (i_NotificationType) {
            // Unseen achievements: queued behind the dialogs of the sequence in progress
            case ContentManager.NOTIFICATION_UNSEEN_ACHIEVEMENT_COMPLETE:
                // Achievements arriving when no sequence runs are dropped. The value must be an
                // ArrayList; any other type throws ClassCastException.
                if (m_IsShowingPopups && i_Data != null && i_Data.get("achievements") != null) {
                    m_PendingAchievements.addAll((ArrayList<Achievement>) i_Data.get("achievements"));
                    m_Handler.post(m_ShowNextPopupRunnable);
                }
                break;
        }
    }

    public ViewerSettings getViewerSettings() {
        // Created on first use and kept across books.
        if (m_ViewerSettings == null) {
            m_ViewerSettings = new ViewerSettings();
        }
        return m_ViewerSettings;
    }

    /**
     * Prefix of the reader's analytics actions for the open book.
     */
    public String getDMOPrefix() {
        // Needs a reader: after clearReferences m_Activity is null and this throws
        // NullPointerException.
        return "bookreader_bk#" + getBook().getIsbn13();
    }

    public Book getBook() {
        return m_Activity.getBook();
    }

    public ReaderWebViewFragment getReaderWebViewFragment() {
        return m_Activity.getReaderWebViewFragment();
    }

    public void UnlockBook(Context i_Context) {
        m_Activity.UnlockBook(i_Context);
    }

    /**
     * Drops the reader when it is destroyed. The thumbnails and viewer settings stay.
     */
    public void clearReferences() {
        // The reset also removes a queued runnable, so no dialog is shown for the destroyed
        // activity.
        resetShowingPopups();
        m_Activity = null;
        m_CurrentDialog = null;
        m_LastClassInstantiated = null;
    }
}
