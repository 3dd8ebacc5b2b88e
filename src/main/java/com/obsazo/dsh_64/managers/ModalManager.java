/*
 * Lazily created singleton that builds dialog fragments chosen by MODAL_TYPE, reads their
 * arguments from a string-keyed map and shows them on the current activity's support fragment
 * manager. show() stores each dialog it opens in m_LastDialog. fadeoutLastDialog, getDialog and
 * clearLastDialog read or reset that reference. Separately, startLoading and stopLoading keep at
 * most one LoadingView open, guarded jointly by m_isLoadingShown and m_CurrentLoadingView.
 */
package com.obsazo.dsh_64.managers;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.modals.AchievementDialog;
import com.obsazo.dsh_64.modals.AddEditReader;
import com.obsazo.dsh_64.modals.AgeGateDialog;
import com.obsazo.dsh_64.modals.ChangeAvatarDialog;
import com.obsazo.dsh_64.modals.ChangeReaderAloneDialog;
import com.obsazo.dsh_64.modals.ChangeReaderDialog;
import com.obsazo.dsh_64.modals.CollectStarDialog;
import com.obsazo.dsh_64.modals.ConfirmationDialog;
import com.obsazo.dsh_64.modals.ConfirmationTokenPurchaseDialog;
import com.obsazo.dsh_64.modals.FontSettingsPopup;
import com.obsazo.dsh_64.modals.InformationDialog;
import com.obsazo.dsh_64.modals.LevelUpDialog;
import com.obsazo.dsh_64.modals.LoadingView;
import com.obsazo.dsh_64.modals.ManageReaderDialog;
import com.obsazo.dsh_64.modals.PromoDialog;
import com.evtetec.Achievement;
import com.evtetec.Book;
import com.evtetec.ProfileRank;
import com.evtetec.UserProfile;

import java.util.HashMap;

/**
 * Manage all modals displayed
 * fragments and views conveniently created and displayed by request
 */
public class ModalManager {
    /**
     * Runtime class name, used as the tag for the verbose logs in stopLoading.
     */
    private final String TAG = this.getClass().getName();

    /**
     * Nothing in this class assigns this field, so it is set from outside. Only fadeoutLastDialog
     * reads it; show and startLoading take the activity from RefManager instead.
     */
    public AppCompatActivity m_Activity;
    /**
     * Holds only the most recent dialog from show(). Showing another dialog overwrites the
     * reference without dismissing the earlier one.
     */
    private DialogFragment m_LastDialog;
    private static ModalManager m_Instance = null;
    /**
     * Works together with m_CurrentLoadingView: both are set in startLoading and both are reset in
     * stopLoading, and each method checks both.
     */
    private boolean m_isLoadingShown = false;
    private LoadingView m_CurrentLoadingView = null;

    /**
     * Enum type to know which dialog to create
     */
    public enum MODAL_TYPE {
        /**
         * show() passes the constant's toString(), for example "ACHIEVEMENT", as the fragment tag.
         * PROMO passes the literal "PROMO", which is the same string.
         */
        ACHIEVEMENT,
        ADD_EDIT_READER,
        AGE_GATE,
        CHANGE_AVATAR,
        CHANGE_READER,
        COLLECT_STAR,
        CONFIRM,
        CONFIRM_PURCHASE,
        FONT_SETTINGS,
        INFORMATION,
        LEVEL_UP,
        MANAGE_READER,
        SLIDER,
        PREVIEW,
        PROMO,
        VIDEO
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private ModalManager() {

    }

    /**
     * Returns the Instance
     *
     * @return Instance
     */
    public static ModalManager getInstance() {
        // The first call creates the instance and later calls return that same object. As a result
        // the last-dialog reference and the loading state are shared by every caller.
        if (m_Instance == null) {
            m_Instance = new ModalManager();
        }
        return m_Instance;
    }

    /**
     * Show any dialog type
     *
     * @param i_DialogType Modal to be shown
     * @param i_Data       Dialog content
     */
    public void show(MODAL_TYPE i_DialogType, HashMap<String, Object> i_Data) {
        // The activity is looked up on every call, so the dialog attaches to whichever activity
        // RefManager reports as current at that moment.
        AppCompatActivity _activity = RefManager.getInstance().getCurrentActivity();
        FragmentManager _fragmentManager = _activity.getSupportFragmentManager();

        // Every case follows the same order: build the dialog, show it with the enum name as tag,
        // then record it in m_LastDialog, so getDialog sees the newest dialog.
        switch (i_DialogType) {
            case ACHIEVEMENT:
                /*
                i_Data param:
                    HashMap<String, Object> _data = new HashMap<>();
                        _data.put("achievement", theAchievement (Achievement));
                        _data.put("listener", theInterface (EventListener)));
                 */
                AchievementDialog _aDialog = AchievementDialog.newInstance((Achievement) i_Data.get("achievement"), (AchievementDialog.EventListener) i_Data.get("listener"));
                _aDialog.show(_fragmentManager, i_DialogType.toString());
                m_LastDialog = _aDialog;
                break;
            case ADD_EDIT_READER:
                /*
                i_Data param:
                    HashMap<String, Object> i_Data = new HashMap<>();
                      _data.put("type", theType (AddEditReader.TYPE));
                      _data.put("profile", theProfile ({@link UserProfile});
                 */

                if (i_Data != null) {
                    // Only this case checks i_Data for null, and it shows nothing when the map is
                    // null. Other cases that read i_Data dereference it directly. AGE_GATE,
                    // CHANGE_AVATAR, CHANGE_READER, INFORMATION and MANAGE_READER never read it
                    // and accept null.
                    AddEditReader.TYPE _type = (AddEditReader.TYPE) i_Data.get("type");
                    UserProfile _profile = null;

                    // The profile is optional. When the key is absent, newInstance receives a null
                    // profile.
                    if (i_Data.containsKey("profile")) {
                        _profile = (UserProfile) i_Data.get("profile");
                    }

                    AddEditReader _aEReaderDialog = AddEditReader.newInstance(_type, _profile);
                    _aEReaderDialog.show(_fragmentManager, i_DialogType.toString());
                    m_LastDialog = _aEReaderDialog;
                }

                break;
            case AGE_GATE:
                AgeGateDialog _ageDateDialog = new AgeGateDialog();
                _ageDateDialog.show(_fragmentManager, i_DialogType.toString());
                m_LastDialog = _ageDateDialog;
                break;
            case CHANGE_AVATAR:
                ChangeAvatarDialog _changeAvatarDialog = new ChangeAvatarDialog();
                _changeAvatarDialog.show(_fragmentManager, i_DialogType.toString());
                m_LastDialog = _changeAvatarDialog;
                break;
            case CHANGE_READER:
                // With 0 or 1 user profiles the alone variant is shown; with 2 or more the chooser
                // is shown. For example, size 1 fails "> 1" and takes the else branch.
                if (RefManager.getInstance().getUserController().GetUserProfiles().size() > 1) {
                    ChangeReaderDialog _changeReaderDialog = new ChangeReaderDialog();
                    _changeReaderDialog.show(_fragmentManager, i_DialogType.toString());
                    m_LastDialog = _changeReaderDialog;
                } else {
                    ChangeReaderAloneDialog _changeReaderAloneDialog = new ChangeReaderAloneDialog();
                    _changeReaderAloneDialog.show(_fragmentManager, i_DialogType.toString());
                    m_LastDialog = _changeReaderAloneDialog;
                }
                break;
            case COLLECT_STAR:
                // A missing "book" key yields null from get(), and that null is passed unchecked
                // to newInstance.
                CollectStarDialog _csDialog = CollectStarDialog.newInstance((Book) i_Data.get("book"));
                _csDialog.show(_fragmentManager, i_DialogType.toString());
                m_LastDialog = _csDialog;
                break;
            case CONFIRM:
                /*
                i_Data param:
                    HashMap<String, Object> i_Data = new HashMap<>();
                        _data.put(ConfirmationDialog.CONFIRM_CALLBACK_KEY, theCallback (Callback));
                        _data.put(ConfirmationDialog.CONFIRM_TITLE_KEY, theTitle (String));
                        _data.put(ConfirmationDialog.CONFIRM_MESSAGE_KEY, theMessage (String));
                        _data.put(ConfirmationDialog.CONFIRM_BTN_NO_KEY, theNOLabel (String));
                        _data.put(ConfirmationDialog.CONFIRM_BTN_YES_KEY, theYESLabel (String));
                 */
                ConfirmationDialog _confDialog = ConfirmationDialog.newInstance(
                        (ConfirmationDialog.Callback) i_Data.get(ConfirmationDialog.CONFIRM_CALLBACK_KEY),
                        (String) i_Data.get(ConfirmationDialog.CONFIRM_TITLE_KEY), (String) i_Data.get(ConfirmationDialog.CONFIRM_MESSAGE_KEY),
                        (String) i_Data.get(ConfirmationDialog.CONFIRM_BTN_NO_KEY), (String) i_Data.get(ConfirmationDialog.CONFIRM_BTN_YES_KEY));

                // All five values are read by ConfirmationDialog's own key constants. Any absent
                // key reaches newInstance as null.
                _confDialog.show(_fragmentManager, i_DialogType.toString());
                m_LastDialog = _confDialog;
                break;

            case CONFIRM_PURCHASE :
                /*
                i_Data param
                    HashMap<String, Object> i_Data = new HashMap<>();
                        _data.put(ConfirmationTokenPurchaseDialog.KEY_TOKENS, theNumberTokens (Integer));
                        _data.put(ConfirmationTokenPurchaseDialog.KEY_BOOKS, theNumberBooks (Integer));
                 */
                ConfirmationTokenPurchaseDialog _confPuchaseDialog = ConfirmationTokenPurchaseDialog.newInstance((Integer)i_Data.get(ConfirmationTokenPurchaseDialog.KEY_TOKENS),
                        (Integer)i_Data.get(ConfirmationTokenPurchaseDialog.KEY_BOOKS));

                // The token and book counts come from the Integer casts above. The casts only
                // check the type, not the presence of the key.
                _confPuchaseDialog.show(_fragmentManager, i_DialogType.toString());
                m_LastDialog = _confPuchaseDialog;

                break;

            case FONT_SETTINGS:
                // Reads the same "book" key as COLLECT_STAR.
                FontSettingsPopup _fontSettingDialog = FontSettingsPopup.newInstance((Book) i_Data.get("book"));
                _fontSettingDialog.show(_fragmentManager, i_DialogType.toString());
                m_LastDialog = _fontSettingDialog;
                break;
            case INFORMATION:
                InformationDialog _infoDialog = new InformationDialog();
                _infoDialog.show(_fragmentManager, i_DialogType.toString());
                m_LastDialog = _infoDialog;
                break;
            case LEVEL_UP:
                /*
                i_Data param:
                    HashMap<String, Object> _data = new HashMap<>();
                        _data.put("profile_rank", theRank (ProfileRank));
                        _data.put("listener", theInterface (EventListener));
                 */
                LevelUpDialog _levelUpDialog = LevelUpDialog.newInstance((ProfileRank) i_Data.get("profile_rank"), (LevelUpDialog.EventListener) i_Data.get("listener"));
                _levelUpDialog.show(_fragmentManager, i_DialogType.toString());
                m_LastDialog = _levelUpDialog;
                break;
            case MANAGE_READER:
                ManageReaderDialog _mRDialog = new ManageReaderDialog();
                _mRDialog.show(_fragmentManager, i_DialogType.toString());
                m_LastDialog = _mRDialog;
                break;
            case PROMO:
                // The nested parameter map is stored under PromoDialog.KEY_FUSE_PARAM and cast as
                // a raw HashMap, so its entry types are not checked here.
                PromoDialog _promoDialog = PromoDialog.newInstance((HashMap)i_Data.get(PromoDialog.KEY_FUSE_PARAM));
                _promoDialog.show(_fragmentManager, "PROMO");
                m_LastDialog = _promoDialog;
                break;
        }
    }

    /**
     * Fade out last created modal
     */
    public void fadeoutLastDialog() {
        // This plays a fade on the last dialog's view using m_Activity. It neither dismisses the
        // dialog nor clears m_LastDialog; clearLastDialog does that.
        if (m_LastDialog != null) {
            DSHStyleHelper.playFadeOut(m_Activity, m_LastDialog.getView());
        }
    }


    /**
     * Show a loading view
     */
    public void startLoading() {
        //Show the loading only if not on
        //Maximum loader only one
        if (m_CurrentLoadingView == null && !m_isLoadingShown) {
            // The flag is set before the view is built, so a second startLoading is ignored until
            // stopLoading runs.
            m_isLoadingShown = true;

            // The view is created on the activity current at call time, which may differ from
            // m_Activity.
            m_CurrentLoadingView = new LoadingView(RefManager.getInstance().getCurrentActivity());
            m_CurrentLoadingView.show();
        }
    }

    /**
     * Hide the current loading view
     */
    public void stopLoading() {
        Log.v(TAG,"stopLoading()");
        // Calls are not counted. For example, two startLoading calls followed by one stopLoading
        // leave no loader, because the second start was ignored. A stop with nothing showing is a
        // no-op apart from the log line.
        if (m_CurrentLoadingView != null && m_isLoadingShown) {
            Log.v(TAG, "stop: ");
            m_isLoadingShown = false;

            m_CurrentLoadingView.dismiss();
            // Clearing the reference lets the next startLoading create a fresh view.
            m_CurrentLoadingView = null;
        }
    }

    /**
     * Return the last created dialog
     *
     * @return the last created dialog, or null
     */
    public DialogFragment getDialog() {
        // Nothing here resets this when a dialog closes, so the result may be a dialog that is
        // already dismissed, unless clearLastDialog was called.
        return m_LastDialog;
    }

    /**
     * Forget the last created dialog
     */
    public void clearLastDialog() {
        // This drops only the reference and does not dismiss the dialog. Afterwards
        // fadeoutLastDialog does nothing and getDialog returns null until show runs again.
        m_LastDialog = null;
    }
}
