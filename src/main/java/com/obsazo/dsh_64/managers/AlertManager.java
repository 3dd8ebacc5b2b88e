/*
 * Maps each dialog type to an Android AlertDialog built from LocalizationManager strings, and
 * keeps at most one of these dialogs on screen through a lazily created singleton. A caller first
 * stores an activity with setCurrentActivity and then calls show with a type, a click listener and
 * a context. show dismisses the dialog recorded last, picks a builder variant by type, and every
 * variant ends in showIt, which creates and shows the dialog on that activity's UI thread and
 * records it for the next dismissal. Some types use the caller's listener and others replace it
 * with internal listeners. The subscriber-only message places each link behind an age gate modal
 * and a confirmation dialog.
 */
package com.obsazo.dsh_64.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Call this manager to launch a specific type of dialog alert. The pre-defined
 * dialogs are listed in [AlertManager.ALERT_TYPE].
 */
public class AlertManager {

    /**
     * Instance field, not static, so each log line carries the runtime class name; subclasses
     * would log under their own name.
     */
    public final String TAG = this.getClass().getName();
    /**
     * Lazily filled by getInstance and never cleared, so the one instance and its stored activity
     * and dialog live for the whole process.
     */
    private static AlertManager m_Instance;

    /**
     * Last dialog built by showIt; closeOldDialog dismisses it before any new type is shown. It is
     * assigned on the UI thread inside the posted runnable, not in the thread that called show.
     */
    private AlertDialog m_CurrentDialog = null;
    /**
     * Activity whose runOnUiThread is used for every dialog; showIt dereferences it, so
     * setCurrentActivity must run before the first show call.
     */
    private Activity m_CurrentActivity = null;

    /**
     * List of dialog alert types
     * e.g. :
     * AlertManager.ALERT_TYPE.IN_APP_PURCHASE
     */
    public enum ALERT_TYPE {
        DATA_PLAN,
        DOWNLOAD_ERROR,
        IN_APP_PURCHASE,
        INTERNET_REQUIRED,
        LEAVE_APP,
        MAIL_TO_WARNING,
        MAINTENANCE,
        MERGE_REQUIRED,
        MERGE_ERROR,
        MUTED_AND_VOLUME_WARNING,
        MUTED_WARNING,
        NOT_ENOUGH_TOKEN,
        OFFLINE_MODE,
        ONLINE_MODE,
        OPEN_EXTERNAL_LINK,
        REFUSED_PERMISSION,
        REFUSED_PERMISSION_WITH_SETTINGS,
        REQUEST_PERMISSION,
        SERVER_NOT_FOUND,
        SHOP_INIT_ERROR,
        UNLOCK_FULL_BOOK,
        UPDATE_AVAILABLE,
        UPDATE_REQUIRED,
        VOLUME_WARNING,
        WARNING_IAB,
        WARNING_PUSH_NOTIF,
        SUBSCRIBER_ONLY,
        INACTIVE_ACCOUNT,
        RATE_APP,
        RATE_APP_ENJOY,
        RATE_APP_NOT_ENJOY
    }

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private AlertManager(){
    }

    /**
     * Singleton
     */
    public static AlertManager getInstance() {
        // The instance is created on the first call and the same one is returned on every later
        // call.
        if( m_Instance == null ) {
            m_Instance = new AlertManager();
        }
        return m_Instance;
    }

    /***************************************
     *          PUBLIC
     **************************************/

    @SuppressWarnings("unused")
    public void setCurrentActivity( Activity i_Activity ) {
        // Only this activity is used to post dialogs; the store and system-UI listeners below look
        // up RefManager's current activity instead, so the two references can differ.
        this.m_CurrentActivity = i_Activity;
    }

    /**
     * Display a dialog
     * @param i_Type Dialog preset
     * @param i_Callback Dialog callback
     */
    public void show( ALERT_TYPE i_Type, DialogInterface.OnClickListener i_Callback, Context i_Context ) {
        // Empty string as the extra parameter; only INACTIVE_ACCOUNT reads it, so for that type
        // the placeholder is replaced with nothing.
        this.show( i_Type, i_Callback, i_Context, "" );
    }

    /**
     * Display a dialog
     * @param i_Type Dialog preset
     * @param i_Callback Dialog callback
     */
    public void show( ALERT_TYPE i_Type, DialogInterface.OnClickListener i_Callback, Context i_Context, String i_Param1 ) {

        // Runs synchronously before the new builder is made, while the new dialog is recorded only
        // when the posted UI runnable runs.
        this.closeOldDialog();

        // Each case chooses which listener is attached. The caller's i_Callback is ignored by
        // NOT_ENOUGH_TOKEN, SUBSCRIBER_ONLY, OFFLINE_MODE, ONLINE_MODE, INTERNET_REQUIRED,
        // MAINTENANCE, the three muted or volume warnings, UPDATE_REQUIRED and SERVER_NOT_FOUND.
        switch( i_Type ) {

            // Data Plan Dialog
            case DATA_PLAN: {
                // Six-argument question variant: i_Callback goes on the positive button only, and
                // the negative button just vibrates and dismisses.
                this.createQuestionDialog(
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.ALERT_DATA_PLAN_TITLE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.ALERT_DATA_PLAN_MESSAGE_2 ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.ALERT_DATA_PLAN_YES ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.ALERT_DATA_PLAN_NO),
                        i_Callback, i_Context );
                break;
            }

            // Download Content Dialog
            case DOWNLOAD_ERROR: {
                // Seven-argument variant with the same listener on both buttons, so the caller
                // must tell retry from close by the which argument
                // (DialogInterface.BUTTON_POSITIVE is -1, BUTTON_NEGATIVE is -2).
                this.createQuestionDialog(
                        LocalizationManager.getInstance().getLocalizedString(LocalizationManager.ALERT_DOWNLOAD_ERROR_TITLE),
                        LocalizationManager.getInstance().getLocalizedString(LocalizationManager.ALERT_DOWNLOAD_ERROR_MESSAGE),
                        LocalizationManager.getInstance().getLocalizedString(LocalizationManager.ALERT_DOWNLOAD_ERROR_RETRY),
                        LocalizationManager.getInstance().getLocalizedString(LocalizationManager.ALERT_DOWNLOAD_ERROR_CLOSE),
                        i_Callback, i_Callback, i_Context );
                break;
            }

            // Not Enough Token Dialog
            case NOT_ENOUGH_TOKEN: {
                // A String message resolves to the String overload; the null listener selects the
                // default OK button that vibrates and dismisses.
                this.createEventDialog(
                        "",
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.UNLOCK_NOT_ENOUGH ),
                        null, i_Context );
                break;
            }

            // Subscriber Only Dialog
            case SUBSCRIBER_ONLY: {
                // A TextView replaces the plain message so that HTML links in the localized text
                // can be rendered and intercepted.
                TextView message = new TextView( i_Context );
                // Padding in raw pixels, so the visible margin varies with screen density.
                message.setPadding(35, 35, 35, 35);
                message.setText(Html.fromHtml(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.UNLOCK_SUBSCRIBER_ONLY_MESSAGE)));
                // The custom movement method takes over touch handling, so tapping a link starts
                // the age gate instead of opening the URL directly.
                message.setMovementMethod(new LinkHandler(i_Context));

                // Resolves to the TextView overload because message is a TextView; the view is set
                // as the dialog content and the title is left empty.
                this.createEventDialog("", message, null, i_Context );
                break;
            }

            // Open Link Dialog
            case OPEN_EXTERNAL_LINK: {
                this.createQuestionDialog(
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.HELP_OPEN_LINK_TITLE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.HELP_OPEN_LINK_MSG ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.HELP_OPEN_LINK_CONFIRM ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.HELP_OPEN_LINK_CANCEL ),
                        i_Callback, i_Context );
                break;
            }

            // Switch offline
            case OFFLINE_MODE: {
                this.createEventDialog(
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.OFFLINE_TITLE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.OFFLINE_MESSAGE ),
                        null, i_Context );
                break;
            }

            // Switch online
            case ONLINE_MODE: {
                // Built here instead of taken from the caller, so ONLINE_MODE always restarts app
                // initialization whatever listener was passed.
                DialogInterface.OnClickListener _callback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The listener does not call dismiss; AlertDialog closes itself after a
                        // button listener returns, so the loading modal and initialization start
                        // with the dialog already going away.
                        VibrationManager.vibrate();

                        ModalManager.getInstance().startLoading();
                        InitializationManager.getInstance().initializeApp();
                    }
                };

                this.createEventDialog(
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.ONLINE_TITLE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.ONLINE_MESSAGE ),
                        _callback, i_Context );
                break;
            }

            // Internet required
            case INTERNET_REQUIRED: {
                // This dialog has no button and cannot be cancelled, so nothing here closes it.
                // Only closeOldDialog or the dialog being destroyed removes it.
                this.createUncancellableDialog(
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.OFFLINE_INTERNET_REQUIRED_TITLE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.OFFLINE_INTERNET_REQUIRED_MESSAGE ),
                        i_Context );
                break;
            }

            // Leave App warn msg
            case LEAVE_APP: {
                this.createQuestionDialog(
                        "",
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.OUT_OF_APP_MESSAGE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.OUT_OF_APP_CONTINUE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.OUT_OF_APP_CANCEL ),
                        i_Callback, i_Context );
                break;
            }

            // the app will switch offline due to a maintenance
            case MAINTENANCE: {
                // Offline listener instead of i_Callback: pressing OK dismisses and dispatches the
                // same ContentManager notification that SERVER_NOT_FOUND uses.
                this.createEventDialog(
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.MAINTENANCE_TITLE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.MAINTENANCE_MESSAGE ),
                        getCallbackOfflineMode(), i_Context );
                break;
            }

            // The merge has failed
            case MERGE_ERROR: {

                // Roles are inverted compared with DATA_PLAN: the positive continue button only
                // dismisses, and the caller's listener is bound to the negative help button.
                this.createQuestionDialog(
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.MERGE_ERROR_TITLE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.MERGE_ERROR_DESC ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.MERGE_ERROR_CONTINUE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.MERGE_ERROR_HELP),
                        getCallbackDismiss(), i_Callback, i_Context );
                break;
            }

            // Merge required alert
            case MERGE_REQUIRED: {

                // Empty title, so the dialog shows only the message and the two buttons.
                this.createQuestionDialog(
                        "",
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.MERGE_REQUIRED_DESC ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.MERGE_REQUIRED_YES),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.MERGE_REQUIRED_NO ),
                        i_Callback, i_Context);
                break;
            }

            // Muted and too low volume warning dialog
            case MUTED_AND_VOLUME_WARNING: {
                // Each reader warning gets a fresh HideSystemUICallback, so pressing OK hides the
                // system bars again on RefManager's current activity.
                this.createEventDialog(
                        "",
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.READER_MUTED_AND_VOLUME ),
                        new HideSystemUICallback(), i_Context );
                break;
            }

            // Muted warning dialog
            case MUTED_WARNING: {
                this.createEventDialog(
                        "",
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.READER_MUTED ),
                        new HideSystemUICallback(), i_Context );
                break;
            }

            // Store init error dialog
            case SHOP_INIT_ERROR: {
                // Uses the four-argument String overload, so the single button is labelled with
                // the localized OK text and runs i_Callback.
                this.createEventDialog(
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.GOOGLE_STORE_UNAVAILABLE_TITLE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.GOOGLE_STORE_UNAVAILABLE_MESSAGE ),
                        i_Callback, i_Context );
                break;
            }

            // Refused Permission
            case REFUSED_PERMISSION: {

                this.createEventDialog(
                        "",
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.MAIN_PERMISSION_REFUSED_MESSAGE ),
                        i_Callback, i_Context );
                break;
            }

            // Refused Permission With Settings
            case REFUSED_PERMISSION_WITH_SETTINGS: {
                // Five-argument overload: the third string becomes the label of the single button
                // instead of the default OK text.
                this.createEventDialog(
                        "",
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.MAIN_PERMISSION_REFUSED_MESSAGE_WITH_SETTINGS ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.MAIN_PERMISSION_REFUSED_ACTION ),
                        i_Callback, i_Context );
                break;
            }

            // Request Permission
            case REQUEST_PERMISSION: {

                this.createEventDialog(
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.MAIN_PERMISSION_REQUESTED_TITLE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.MAIN_PERMISSION_REQUESTED_MESSAGE ),
                        i_Callback, i_Context );
                break;
            }

            case UPDATE_AVAILABLE: {
                // Only the skip button runs i_Callback; the update button always goes to the store
                // listener.
                this.createVersionAvailableDialog(i_Callback, i_Context);
                break;
            }

            case UPDATE_REQUIRED: {
                // The single button opens the store, and since the dialog cannot be cancelled, the
                // button is the only way a user can leave it.
                this.createEventDialog(
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.UPDATE_REQUIRED_TITLE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.UPDATE_REQUIRED_MESSAGE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.UPDATE_REQUIRED_ACTION ),
                        getCallbackToStore(), i_Context );
                break;
            }

            // Display this in the event we can't connect to the server. Will redirect to offline mode
            case SERVER_NOT_FOUND: {
                // Same offline listener as MAINTENANCE, so both types lead to the same
                // notification after dismissal.
                this.createEventDialog(
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.SERVER_NOT_FOUND_TITLE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.SERVER_NOT_FOUND_MESSAGE ),
                        getCallbackOfflineMode(), i_Context );
                break;
            }

            // Display when volume is too low
            case VOLUME_WARNING: {
                this.createEventDialog(
                        "",
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.READER_VOLUME ),
                        new HideSystemUICallback(), i_Context );
                break;
            }

            // Warn user about IAB setup
            case WARNING_IAB: {
                this.createEventDialog(
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.MAIN_IN_APP_TITLE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.MAIN_IN_APP_TEXT ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.MAIN_IN_APP_DISMISS ),
                        i_Callback, i_Context );
                break;
            }

            // Warn user about push notifications
            case WARNING_PUSH_NOTIF: {
                this.createEventDialog(
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.WARNING_PUSH_NOTIF_TITLE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.WARNING_PUSH_NOTIF_MESSAGE ),
                        i_Callback, i_Context );
                break;
            }

            case INACTIVE_ACCOUNT: {
                // replaceFirst substitutes i_Param1 only for the first %@ in the localized
                // message; any later %@ stays as it is.
                this.createEventDialog(
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.INACTIVE_ACCOUNT_TITLE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.INACTIVE_ACCOUNT_MESSAGE ).replaceFirst("%@",i_Param1),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.INACTIVE_ACCOUNT_BTN_RESET ),
                        i_Callback, i_Context );
                break;
            }

            case RATE_APP: {
                // Three strings resolve to the five-argument rate variant, so the intro
                // description becomes the title and there is no message body.
                this.createRateDialog(
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.RATE_INTRO_DESC ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.RATE_INTRO_YES ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.RATE_INTRO_NO ),
                        i_Callback, i_Context );
                break;
            }

            case RATE_APP_ENJOY: {
                // Five strings resolve to the seven-argument variant: title, message, then
                // positive, negative and neutral labels in that order, all three sharing
                // i_Callback.
                this.createRateDialog(
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.RATE_ENJOY_TITLE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.RATE_ENJOY_DESC ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.RATE_ENJOY_YES ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.RATE_ENJOY_NO ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.RATE_ENJOY_MAYBE ),
                        i_Callback, i_Context );
                break;
            }

            case RATE_APP_NOT_ENJOY: {
                // Same seven-argument variant; positive is labelled with RATE_ENJOY_YES, negative
                // with RATE_NOT_ENJOY_YES and neutral with RATE_NOT_ENJOY_NO, so the caller's
                // which values follow that mapping.
                this.createRateDialog(
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.RATE_NOT_ENJOY_TITLE ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.RATE_NOT_ENJOY_DESC ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.RATE_ENJOY_YES ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.RATE_NOT_ENJOY_YES ),
                        LocalizationManager.getInstance().getLocalizedString( LocalizationManager.RATE_NOT_ENJOY_NO ),
                        i_Callback, i_Context );
                break;
            }

            // Types without a case show nothing, but the previous dialog has already been
            // dismissed by closeOldDialog.
            default:
                break;
        }
    }

    private void closeOldDialog() {

        // Null only before the first dialog has been shown; the field is not reset after
        // dismissal, so a dialog that is already closed gets dismissed again.
        if( this.m_CurrentDialog != null ) {
            try {
                // dismiss can throw when the window that hosted the dialog is gone; the exception
                // is logged instead of stopping the new dialog.
                this.m_CurrentDialog.dismiss();
            } catch (Exception e) {
                Log.w(TAG, "closeOldDialog() : " + e.toString());
            }
        }
    }

    /**************************************************
     *
     *                  EVENT
     *
     *************************************************/

    // Create a dialog with only one button
    public void createEventDialog(String i_Title, String i_Message, DialogInterface.OnClickListener listener, Context i_Context ) {

        AlertDialog.Builder builder = new AlertDialog.Builder( i_Context );
        // Cancelable false blocks the back key and outside touches, so the neutral button is the
        // only exit; with a null listener it falls back to vibrate and dismiss.
        builder
            .setTitle(i_Title)
            .setMessage(i_Message)
            .setNeutralButton(
                    LocalizationManager.getInstance().getLocalizedString(LocalizationManager.OK),
                    (listener==null)? new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            VibrationManager.vibrate();
                            dialog.dismiss();
                        }
                    }
                    : listener )
            .setCancelable(false);

        this.showIt(builder);
    }

    /**
     * TextView variant: setView replaces the message area with the given view, so any link
     * handling stays with that view.
     */
    public void createEventDialog(String i_Title, TextView i_Message, DialogInterface.OnClickListener listener, Context i_Context ) {

        AlertDialog.Builder builder = new AlertDialog.Builder( i_Context );
        builder
                .setTitle(i_Title)
                .setView(i_Message)
                .setNeutralButton(
                        LocalizationManager.getInstance().getLocalizedString(LocalizationManager.OK),
                        (listener==null)? new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                VibrationManager.vibrate();
                                dialog.dismiss();
                            }
                        }
                                : listener )
                .setCancelable(false);

        this.showIt(builder);
    }

    // Create a dialog with only one button
    public void createEventDialog(String i_Title, String i_Message, String i_Dismiss, DialogInterface.OnClickListener listener, Context i_Context ) {

        // Same as the first String variant except that the button label comes from i_Dismiss
        // instead of the localized OK string.
        AlertDialog.Builder builder = new AlertDialog.Builder( i_Context );
        builder
        .setTitle(i_Title)
        .setMessage(i_Message)
        .setNeutralButton(i_Dismiss, (listener==null)? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VibrationManager.vibrate();
                dialog.dismiss();
            }
        } : listener)
        .setCancelable(false);

        this.showIt(builder);
    }

    // Create a dialog with a positive and negative buttons
    private void createQuestionDialog(String i_Title, String i_PositiveButton, String i_NegativeButton, DialogInterface.OnClickListener i_CallbackOkay, Context i_Context) {
        // Title-only question variant: the text sits in the title, and the caller's listener runs
        // on the positive button alone.
        AlertDialog.Builder builder = new AlertDialog.Builder( i_Context );
        builder
            .setTitle(i_Title)
            .setPositiveButton(i_PositiveButton, i_CallbackOkay)
            .setNegativeButton(i_NegativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VibrationManager.vibrate();
                    dialog.dismiss();
                }
            })
            .setCancelable(false);

        this.showIt(builder);
    }

    // Create a dialog with positive and negative buttons for Rate Dialog
    private void createRateDialog(String i_Title, String i_PositiveButton, String i_NegativeButton, DialogInterface.OnClickListener i_CallbackOkay, Context i_Context) {

        // Both buttons share i_CallbackOkay, so the listener separates positive (-1) from negative
        // (-2) through which; nothing is dismissed here beyond AlertDialog's own dismissal after a
        // click.
        AlertDialog.Builder builder = new AlertDialog.Builder( i_Context );
        builder
                .setTitle(i_Title)
                .setPositiveButton(i_PositiveButton, i_CallbackOkay)
                .setNegativeButton(i_NegativeButton, i_CallbackOkay)
                .setCancelable(false);
        this.showIt(builder);
    }

    // Create a dialog with positive, neutral and negative buttons for Rate Dialog
    private void createRateDialog(String i_Title, String i_Message, String i_PositiveButton, String i_NegativeButton, String i_MaybeButton, DialogInterface.OnClickListener i_CallbackOkay, Context i_Context) {

        // Adds a neutral button (-3) next to positive and negative; the call order of the setters
        // does not change where the platform places each button.
        AlertDialog.Builder builder = new AlertDialog.Builder( i_Context );
        builder
                .setTitle(i_Title)
                .setMessage(i_Message)
                .setNeutralButton(i_MaybeButton, i_CallbackOkay)
                .setNegativeButton(i_NegativeButton, i_CallbackOkay)
                .setPositiveButton(i_PositiveButton, i_CallbackOkay)
                .setCancelable(false);
        this.showIt(builder);
    }

    private void createRateDialog(String i_Title, String i_Message, String i_PositiveButton, String i_NegativeButton, DialogInterface.OnClickListener i_CallbackOkay, Context i_Context) {
        AlertDialog.Builder builder = new AlertDialog.Builder( i_Context );
        // Message and two buttons sharing one listener; it accepts the same argument types as the
        // six-argument question variant but passes no built-in dismiss listener.
        builder
                .setTitle(i_Title)
                .setMessage(i_Message)
                .setNegativeButton(i_NegativeButton, i_CallbackOkay)
                .setPositiveButton(i_PositiveButton, i_CallbackOkay)
                .setCancelable(false);
        this.showIt(builder);
    }


    // Create a dialog with a positive and negative buttons
    private void createQuestionDialog(String i_Title, String i_Message, String i_PositiveButton, String i_NegativeButton, DialogInterface.OnClickListener i_CallbackOkay, Context i_Context) {
        // Most of the two-button types use this variant; only the positive button reaches the
        // caller, and the negative button stays inside this class.
        AlertDialog.Builder builder = new AlertDialog.Builder( i_Context );
        builder
            .setTitle(i_Title)
            .setMessage(i_Message)
            .setPositiveButton(i_PositiveButton, i_CallbackOkay)
            .setNegativeButton(i_NegativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VibrationManager.vibrate();
                    dialog.dismiss();
                }
            })
            .setCancelable(false);

        this.showIt(builder);
    }

    // Create a dialog with a positive and negative buttons
    private void createQuestionDialog(String i_Title, String i_Message, String i_PositiveButton, String i_NegativeButton, DialogInterface.OnClickListener i_CallbackOkay, DialogInterface.OnClickListener i_CallbackNope, Context i_Context) {
        // Both listeners come from the caller, so neither button dismisses or vibrates unless the
        // given listeners do it, apart from AlertDialog's automatic dismissal.
        AlertDialog.Builder builder = new AlertDialog.Builder( i_Context );
        builder
                .setTitle(i_Title)
                .setMessage(i_Message)
                .setPositiveButton(i_PositiveButton, i_CallbackOkay)
                .setNegativeButton(i_NegativeButton, i_CallbackNope)
                .setCancelable(false);

        this.showIt(builder);
    }

    // uncancellable dialog
    private void createUncancellableDialog(String i_Title, String i_Message,  Context i_Context) {

        // No buttons and cancelable false, so the user has no way to close it.
        AlertDialog.Builder builder = new AlertDialog.Builder( i_Context );
        builder
                .setTitle(i_Title)
                .setMessage(i_Message)
                .setCancelable(false);

        this.showIt(builder);
    }

    // Show a dialog that a new version of the App is available
    private void createVersionAvailableDialog(DialogInterface.OnClickListener i_CallbackNo, Context i_Context) {

        // The title and message are fixed here; only the skip listener is configurable, while the
        // update button always uses getCallbackToStore.
        AlertDialog.Builder builder = new AlertDialog.Builder( i_Context );
        builder
                .setTitle(
                        LocalizationManager.getInstance().getLocalizedString(LocalizationManager.UPDATE_AVAILABLE_TITLE)
                )
                .setMessage(
                        LocalizationManager.getInstance().getLocalizedString(LocalizationManager.UPDATE_AVAILABLE_MESSAGE)
                )
                .setPositiveButton(
                        LocalizationManager.getInstance().getLocalizedString(LocalizationManager.UPDATE_AVAILABLE_UPDATE),
                        this.getCallbackToStore()
                )
                .setNegativeButton(
                        LocalizationManager.getInstance().getLocalizedString(LocalizationManager.UPDATE_AVAILABLE_SKIP),
                        i_CallbackNo
                )
                .setCancelable(false);

        this.showIt(builder);
    }

    /**
     * Show the dialog on the UI thread of the current activity
     * @param i_Builder Builder of the dialog to show
     */
    private void showIt( final AlertDialog.Builder i_Builder ) {

        // Dialogs must be created and shown on the UI thread; posting through the activity lets
        // show be called from any thread, and the work is deferred when the caller is not on the
        // UI thread.
        m_CurrentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The created dialog is stored in m_CurrentDialog so that closeOldDialog can
                // dismiss it before the next one is shown.
                AlertDialog _dialog = i_Builder.create();
                m_CurrentDialog = _dialog;
                try {
                    // show throws when the activity window is no longer valid; the failure is
                    // logged, and m_CurrentDialog still holds the dialog that was not shown.
                    _dialog.show();
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
            }
        });
    }

    /***************************************
     *          PRIVATE
     **************************************/

    /**
     * Callback to open Google Play
     * @return Listener opening the store page of the app
     */
    private DialogInterface.OnClickListener getCallbackToStore() {

        // A new listener per call; it does not dismiss itself, so the dialog closes only through
        // AlertDialog's automatic dismissal after a click.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                VibrationManager.vibrate();

                // Tries the store app's URI scheme first, since it opens the installed store
                // directly.
                try {
                    RefManager.getInstance().getCurrentActivity().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.readerapp")));
                }
                catch (ActivityNotFoundException anfe) {
                    // Reached when no activity handles the store scheme; the same details page is
                    // opened through a web URL instead.
                    RefManager.getInstance().getCurrentActivity().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.readerapp")));
                }
            }
        };
    }

    private DialogInterface.OnClickListener getCallbackOfflineMode() {

        // Shared by MAINTENANCE and SERVER_NOT_FOUND; the dialog is dismissed before the
        // notification is dispatched, so handlers of the notification run without this dialog on
        // screen.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VibrationManager.vibrate();
                dialog.dismiss();
                ContentManager.dispatchNotification(3001, null);
            }
        };
    }

    private DialogInterface.OnClickListener getCallbackDismiss() {

        // Used for the continue button of MERGE_ERROR, so that button only closes the dialog and
        // vibrates.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VibrationManager.vibrate();
                dialog.dismiss();
            }
        };
    }

    /**
     * Callback called to hide the system UI in the reader
     */
    private class HideSystemUICallback implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            VibrationManager.vibrate();
            // Uses the decor view of RefManager's current activity, not m_CurrentActivity, so the
            // bars are hidden on whichever activity RefManager reports when the button is pressed.
            ReaderManager.getInstance().hideSystemUI(RefManager.getInstance().getCurrentActivity().getWindow().getDecorView());
        }
    }

    /**
     * Enable to handle the onClick event of a link
     */
    private class LinkHandler extends LinkMovementMethod {

        /**
         * Stops the age gate modal from being opened again while one is showing; only the
         * onDismiss callback sets it back to false.
         */
        private boolean isDialogShown = false;
        private Context context;

        public LinkHandler(Context _context) {
            context = _context;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // Takes the URL of the first URLSpan in the whole text, whatever the touch position
            // was, so with several links every tap resolves to the first one.
            final String url = buffer.getSpans(0, buffer.length(), URLSpan.class)[0].getURL();

            // The age gate callback is replaced on every touch event, including moves and the up
            // event, so only the last registered callback receives the gate result.
            ContentManager.setAgeGateCallback( new ContentManager.AgeGateCallback() {
                @Override
                public void onValidate() {

                    // After the gate passes, the confirmation goes through show, so the subscriber
                    // dialog holding this link is dismissed first and replaced by the open-link
                    // question.
                    AlertManager.getInstance().show(ALERT_TYPE.OPEN_EXTERNAL_LINK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            VibrationManager.vibrate();

                            // The URL captured when the gate callback was created is opened with a
                            // view intent when the positive button is pressed.
                            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));

                            // The context is the one given to the subscriber dialog, kept by this
                            // handler, not m_CurrentActivity.
                            context.startActivity(intent);
                        }
                    }, context);
                }

                @Override
                public void onDismiss() {
                    // Closing the age gate without passing it clears the flag, so the next touch
                    // on the link can open it again.
                    isDialogShown = false;
                }
            });

            // onTouchEvent runs for each motion event of one tap, so without this flag a single
            // tap would request several age gate modals.
            if( !isDialogShown) {
                isDialogShown = true;
                ModalManager.getInstance().show(ModalManager.MODAL_TYPE.AGE_GATE, null);
            }

            // super.onTouchEvent is never called, so the link's own click handling never runs and
            // the only route to the URL is age gate, then confirmation, then intent.
            return false;
        }
    }
}
