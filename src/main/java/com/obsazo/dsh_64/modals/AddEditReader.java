/*
 * Shows a dialog form for adding or editing a reader profile: first name, gender, birth month and
 * year, and an avatar picked from a horizontal list. The mode and, in edit mode, the profile
 * travel in the fragment arguments built by newInstance; onCreate reads them back, onCreateView
 * builds the views and fills the spinners, and onViewCreated sets texts for the mode and prefills
 * the form from the profile. Save turns the form into a create or update request on the user
 * controller, and erase asks for confirmation before a remove request; both start the loading
 * state. While resumed the dialog reacts to ContentManager notifications by syncing profiles or
 * closing, and dismissing it reopens the manage-reader modal.
 */
package com.obsazo.dsh_64.modals;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.adapters.HAvatarAdapter;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.widgets.HintSpinnerArray;
import com.evtetec.Avatar;
import com.evtetec.UserProfile;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AddEditReader extends DSHDialogFragment implements ContentManager.NotificationListener {

    /**
     * Mode of the dialog; it picks the title, whether the erase button shows, and which request
     * Save sends.
     */
    public enum TYPE {ADD_READER, EDIT_READER}

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static String KEY_TYPE = "type";
    public static String KEY_PROFILE = "profile";

    private TextView m_FirstNameView;
    private TextView m_GenderView;
    private TextView m_BirthView;
    private TextView m_FavoriteView;
    private EditText m_FirstNameEditText;
    private Spinner m_GenderSpinner;
    private Spinner m_MonthSpinner;
    private Spinner m_YearSpinner;

    private Button m_QuestionMarkButton;
    private RecyclerView m_ListView;
    private Button m_SaveButton;
    private Button m_EraseButton;

    private LinearLayoutManager m_LayoutManager;
    
    /**
     * Set once in onCreate from the arguments; onViewCreated and onClick both switch on it.
     */
    private TYPE m_Type;
    /**
     * Null in add mode; in edit mode it prefills the form and supplies the fields the form does
     * not cover when an update is built.
     */
    private UserProfile m_UserProfile;


    public final String TAG = getClass().getName();

    /**
     * Create a new instance of AddEditReader dialog.
     *
     * @param i_Type add or edit mode
     * @param i_Profile the profile to edit (in EDIT MODE)
     * @return A fragment of this type
     */
    public static AddEditReader newInstance(TYPE i_Type, UserProfile i_Profile) {
        AddEditReader _dialog = new AddEditReader();

        // Both values go into the arguments bundle rather than fields, so they survive when the
        // system recreates the fragment; onCreate reads them back from there.
        Bundle args = new Bundle();
        args.putSerializable(KEY_TYPE, i_Type);
        args.putSerializable(KEY_PROFILE, i_Profile);
        _dialog.setArguments(args);

        return _dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the ref for a further init in onViewCreated...
        m_Type = (TYPE) getArguments().getSerializable(KEY_TYPE);

        // In add mode any profile passed in the arguments is ignored, so the form always starts
        // empty.
        switch (m_Type){
            case ADD_READER:
                m_UserProfile = null;
                break;

            case EDIT_READER:
                m_UserProfile = (UserProfile) getArguments().getSerializable(KEY_PROFILE);
                break;
            default:
                break;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // m_rootView, m_TitleView, m_MainContainer, m_TitleLayout, m_CloseButton and
        // m_BackgroundCloseButton are not declared in this class, so they belong to the
        // DSHDialogFragment base.
        m_rootView = inflater.inflate(R.layout.modal_addedit_reader, container, false);

        m_FirstNameView = (TextView) m_rootView.findViewById(R.id.modal_aer_tw_name);
        m_GenderView = (TextView) m_rootView.findViewById(R.id.modal_aer_tw_gender);
        m_BirthView = (TextView) m_rootView.findViewById(R.id.modal_aer_tw_birth);
        m_FavoriteView = (TextView) m_rootView.findViewById(R.id.modal_aer_tw_favorite);
        m_FirstNameEditText = (EditText) m_rootView.findViewById(R.id.modal_aer_edt_name);
        m_GenderSpinner = (Spinner) m_rootView.findViewById(R.id.modal_aer_spinner_gender);
        m_MonthSpinner = (Spinner) m_rootView.findViewById(R.id.modal_aer_spinner_month);
        m_YearSpinner = (Spinner) m_rootView.findViewById(R.id.modal_aer_spinner_year);
        m_QuestionMarkButton = (Button) m_rootView.findViewById(R.id.modal_aer_qmbutton);
        m_SaveButton = (Button) m_rootView.findViewById(R.id.modal_aer_save);
        m_EraseButton = (Button) m_rootView.findViewById(R.id.modal_aer_erase);
        m_ListView = (RecyclerView) m_rootView.findViewById(R.id.modal_aer_list);
        m_TitleView = (TextView) m_rootView.findViewById(R.id.modal_aer_title);
        m_MainContainer = (LinearLayout) m_rootView.findViewById(R.id.modal_aer_main_container);
        m_TitleLayout = (LinearLayout) m_rootView.findViewById(R.id.modal_aer_title_layout);
        m_CloseButton = (Button) m_rootView.findViewById(R.id.modal_aer_close);
        m_BackgroundCloseButton = m_rootView.findViewById(R.id.modal_aer_close_bg);

        // Listeners :
        m_MainContainer.setOnClickListener(this);
        m_QuestionMarkButton.setOnClickListener(this);
        m_SaveButton.setOnClickListener(this);
        m_EraseButton.setOnClickListener(this);
        m_CloseButton.setOnClickListener(this);
        // Tapping the name field turns its label back to black, undoing the red that a failed
        // validation on save leaves.
        m_FirstNameEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VibrationManager.vibrate();
                m_FirstNameView.setTextColor(Color.BLACK);
            }
        });

        m_FirstNameEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
                // Either a hardware Enter key or the IME Done action hides the keyboard; returning
                // false still lets the EditText run its own handling of the action.
                if((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || i == EditorInfo.IME_ACTION_DONE){
                    hideSoftKeyboard();
                }

                return false;
            }
        });

        // Init SPINNER GENDER
        String[] _genderArray =  LocalizationManager.getInstance()
                .getLocalizedString(LocalizationManager.ADD_READER_GENDER_VALUES).split(";");

        // Init SPINNER MONTH
        DateFormatSymbols dfs = new DateFormatSymbols();
        // getMonths() can hold a 13th entry, which stays in the list after December; an empty one
        // (the JVM's list ends with one) is left out.
        String[] _monthArray = new String[dfs.getMonths().length - (dfs.getMonths()[dfs.getMonths().length - 1].isEmpty() ? 1 : 0)];
        // Counts only the non-empty names, so the array is filled without gaps.
        int monthIndex = 0;
        for (String _month : dfs.getMonths()) {
            // Skipping empty entries keeps monthIndex in step with the array length computed
            // above.
            if (_month.isEmpty()) continue;
            // Capitalises the first letter of each month name.
            _monthArray[monthIndex++] = _month.substring(0, 1).toUpperCase() + _month.substring(1);
        }


        // Init SPINNER YEAR
        String[] _yearArray = new String[100];
        // Year positions count back from now: position 0 is the current year and position n is the
        // current year minus n, for 100 entries. Prefill and generateBirthDayFromForm both convert
        // between position and year with this same subtraction.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int yearIndex = 0; yearIndex < 100; yearIndex++){
            _yearArray[yearIndex] = String.valueOf(currentYear - yearIndex);
        }

        // Init the spinner hint:
        ColorStateList _colorStateList = m_FirstNameEditText.getHintTextColors(); // take the hint colors from editText

        // Use the new HintSpinnerArray:
        initSpinnerWithNewHintAdapter(m_GenderSpinner,
                LocalizationManager.getInstance().getLocalizedString(LocalizationManager.ADD_READER_GENDER_DEFAULT)
                , _genderArray, _colorStateList);
        // Month positions 0 to 11 follow calendar order, which matches the zero-based
        // Calendar.MONTH used when prefilling and the plus one used when saving.
        initSpinnerWithNewHintAdapter(m_MonthSpinner,
                LocalizationManager.getInstance().getLocalizedString(LocalizationManager.ADD_READER_DATEOFBIRTH_MONTH_DEF),
                _monthArray, _colorStateList);
        initSpinnerWithNewHintAdapter(m_YearSpinner,
                LocalizationManager.getInstance().getLocalizedString(LocalizationManager.ADD_READER_DATEOFBIRTH_YEAR_DEF),
                _yearArray, _colorStateList);


        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_TitleView, getContext());
        DSHStyleHelper.applyMatterhornTo(m_FirstNameView, getContext());
        DSHStyleHelper.applyMatterhornTo(m_FirstNameEditText, getContext());
        DSHStyleHelper.applyMatterhornTo(m_GenderView, getContext());
        DSHStyleHelper.applyMatterhornTo(m_BirthView, getContext());
        DSHStyleHelper.applyMatterhornTo(m_FavoriteView, getContext());

        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init recycler view:
        HAvatarAdapter _adapter = new HAvatarAdapter(
                ((m_UserProfile == null)? "" :m_UserProfile.getAvatarId()));
        // The adapter gets the profile's avatar id, or an empty string in add mode, and later
        // answers getSelectedId when the form is saved.
        m_ListView.setAdapter(_adapter);
        // Kept in a field because the layout listener below scrolls through it with an offset.
        m_LayoutManager = new LinearLayoutManager(getActivity());
        m_LayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        m_ListView.setLayoutManager(m_LayoutManager);

        // UI Configuration based on constructor arg
        m_FirstNameView.setText(LocalizationManager.getInstance().
                getLocalizedString(LocalizationManager.ADD_READER_FIRSTNAME_TITLE));
        m_GenderView.setText(LocalizationManager.getInstance().
                getLocalizedString(LocalizationManager.ADD_READER_GENDER_TITLE));
        m_BirthView.setText(LocalizationManager.getInstance().
                getLocalizedString(LocalizationManager.ADD_READER_DATEOFBIRTH_TITLE));
        m_FavoriteView.setText(LocalizationManager.getInstance().
                getLocalizedString(LocalizationManager.ADD_READER_AVATAR_TITLE));
        m_SaveButton.setText(LocalizationManager.getInstance().
                getLocalizedString(LocalizationManager.ADD_READER_BTN_SAVE));
        switch (m_Type){
        case ADD_READER:
            m_TitleView.setText(LocalizationManager.getInstance()
                    .getLocalizedString(LocalizationManager.ADD_READER_TITLE_ADD));
            m_EraseButton.setVisibility(View.GONE);

            break;

        case EDIT_READER:
            m_TitleView.setText(LocalizationManager.getInstance().
                    getLocalizedString(LocalizationManager.ADD_READER_TITLE_EDIT));
            m_EraseButton.setVisibility(View.VISIBLE);
            m_EraseButton.setText(LocalizationManager.getInstance()
                    .getLocalizedString(LocalizationManager.ADD_READER_BTN_ERASE));
            // When getHoh() is true the erase button is dimmed and made non-clickable, which
            // overrides the clickable state set by setOnClickListener in onCreateView.
            if(m_UserProfile.getHoh()){
                m_EraseButton.setAlpha(0.25f);
                m_EraseButton.setClickable(false);
            }


            break;
            default:
                break;
        }
        m_FirstNameEditText.setHint(LocalizationManager.getInstance().
                getLocalizedString(LocalizationManager.ADD_READER_FIRSTNAME_DEFAULT));
        /*
        Init text based on the profile configuration
        if the constructor has a profile --> fill the form
        */

        if(m_UserProfile != null){ // User is in edit configuration: fill the form
            // cal starts at the current moment; if parsing fails it stays there, so the month
            // spinner lands on the current month and the year spinner on position 0.
            Calendar cal = Calendar.getInstance();
            String _birthDay = m_UserProfile.getDob();

            m_FirstNameEditText.setText(m_UserProfile.getFirstName());

            if(_birthDay != null && !_birthDay.isEmpty()) {
                // The stored date is read as MM/dd/yyyy, the format generateBirthDayFromForm
                // writes. For example "03/15/2010" gives MONTH 2, so the March row, and a year
                // position of the current year minus 2010.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                try {
                    cal.setTime(sdf.parse(_birthDay));
                } catch (Exception e) {/* do nothing*/}

                m_MonthSpinner.setSelection(cal.get(Calendar.MONTH));
                m_YearSpinner.setSelection(Calendar.getInstance().get(Calendar.YEAR) - cal.get(Calendar.YEAR));

            }

            // Gender codes 1 and 2 map back to positions 0 and 1, the reverse of the plus one used
            // on save; any other code leaves the spinner on its hint row.
            if(m_UserProfile.getGender() == 1 || m_UserProfile.getGender() == 2){
                m_GenderSpinner.setSelection(m_UserProfile.getGender() - 1 );
            }

            // The scroll waits for a layout pass because the offset needs the list's measured
            // width.
            m_ListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Draw complete - place the list to the right position:
                @Override
                public void onGlobalLayout() {
                    // Only needed once
                    m_ListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Scroll to the selected avatar:
                    List<Avatar> _avatars = ((HAvatarAdapter) m_ListView.getAdapter()).getAvatarList();
                    // If no avatar matches the profile's id, the position stays 0 and the list
                    // shows the first avatar.
                    int _position = 0;
                    for (int i = 0; i < _avatars.size(); i++) {
                        if (_avatars.get(i).getId().equals(m_UserProfile.getAvatarId())) {
                            // Found :
                            _position = i;
                            break;
                        }
                    }
                    // The offset is half the list width minus 50, minus 20 more on tablets or 90
                    // otherwise. For example a 1000-pixel phone list puts the avatar 500 - 50 - 90
                    // = 360 pixels from the start edge.
                    m_LayoutManager.scrollToPositionWithOffset(_position,
                            (m_ListView.getWidth()/2)
                                    - 50
                                    - ((getResources().getBoolean(R.bool.isTablet))? 20 : 90)
                    );

                }
            });
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so notifications sent
        // while paused do not reach this dialog.
        ContentManager.addNotificationListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ContentManager.removeNotificationListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Any dismissal, whether by the close button, erase in add mode or close() after a
        // notification, reopens the manage-reader modal and dispatches notification 808 with no
        // data.
        ModalManager.getInstance().show(ModalManager.MODAL_TYPE.MANAGE_READER, null);
        ContentManager.dispatchNotification(808, null);

    }

    /**
     * Reads the form, maps the gender, and validates the name; on failure the label turns red and
     * nothing is sent. On success it starts loading and asks for a new profile with the language
     * fixed to "en". The dialog is not dismissed here; notify() closes it when notification 911
     * arrives.
     */
    private void createProfileFromForm(){
        String _firstName = m_FirstNameEditText.getText().toString();
        String _birthDay = generateBirthDayFromForm();
        String _avatarId = ((HAvatarAdapter) m_ListView.getAdapter()).getSelectedId();
        int _gender;

        // Position p becomes gender code p + 1, so the first choice is 1 and the second 2; only
        // the position equal to getCount(), the hint row after the choices, gives 0. For example
        // position 1 yields 2.
        if(m_GenderSpinner.getSelectedItemPosition() == (m_GenderSpinner.getCount())) {
            _gender = 0;
        }
        else {
            _gender = m_GenderSpinner.getSelectedItemPosition() + 1;
        }
        Log.v(TAG, "create gender: "+String.valueOf(_gender)+" -- "+String.valueOf(m_GenderSpinner.getSelectedItemPosition()));


        if(!inputValidation(_firstName)) {
            m_FirstNameView.setTextColor(Color.RED);
        } else {
            ModalManager.getInstance().startLoading();
            RefManager.getInstance().getUserController().
                    CreateUserProfile(_firstName, _gender,_birthDay, "en", _avatarId);
        }
    }

    /**
     * Uses the same gender mapping and name check as createProfileFromForm, but sends an update
     * instead of a create.
     */
    private void editProfileFromForm(){
        String _firstName = m_FirstNameEditText.getText().toString();
        String _birthDay = generateBirthDayFromForm();
        String _avatarId = ((HAvatarAdapter) m_ListView.getAdapter()).getSelectedId();
        int _gender;

        if(m_GenderSpinner.getSelectedItemPosition() == (m_GenderSpinner.getCount()))
            _gender = 0;
        else
            _gender = m_GenderSpinner.getSelectedItemPosition() + 1;

        if(!inputValidation(_firstName)){
            m_FirstNameView.setTextColor(Color.RED);
        } else {

            // Profile id, user id, rank, onboarding status, stars, credits and the hoh flag are
            // copied from the current profile; avatar, name, gender and birthday come from the
            // form, and the language is fixed to "en".
            UserProfile _editedProfile = new UserProfile(m_UserProfile.getProfileId(),
                    m_UserProfile.getUserId()
                    , _avatarId
                    , m_UserProfile.getRankId()
                    , _firstName
                    , _gender
                    , "en"
                    , m_UserProfile.getOnboardingStatus()
                    , m_UserProfile.getStars()
                    , m_UserProfile.getCredits()
                    , m_UserProfile.getHoh()
                    , _birthDay);
            ModalManager.getInstance().startLoading();
            RefManager.getInstance().getUserController()
                    .UpdateUserProfile(_editedProfile);
        }
    }
    // Utils:
    private String generateBirthDayFromForm(){
        // Stays empty when either spinner is still on its hint row, so no birthday is sent.
        String _date = "";

        // The date is sent only when neither spinner is on the row equal to its count. Otherwise the
        // empty string is returned.
        if( (m_MonthSpinner.getSelectedItemPosition() != m_MonthSpinner.getCount())
                && m_YearSpinner.getSelectedItemPosition() != m_YearSpinner.getCount()){

        // For example year position 5 gives the current year minus 5, and month position 2 gives
        // "3", padded to "03", so the result is "03/01/" followed by that year. The day is always
        // 01 because the form asks only for month and year.
        String _year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - m_YearSpinner.getSelectedItemPosition());
        String _month = String.valueOf( m_MonthSpinner.getSelectedItemPosition() + 1);
            _date = (_month.length() < 2 ? "0" + _month : _month) + "/"
                    + "01/"
                    + _year;
        }
        return _date;
    }

    /**
     * Rejects null, empty and whitespace-only names; for example "  " fails because trimming
     * leaves length 0.
     */
    private boolean inputValidation(String i_Input){
        return (i_Input != null && i_Input.length() > 0 && i_Input.trim().length() > 0);
    }

    private void initSpinnerWithHint(Spinner i_Spinner, String i_Hint, String[] i_Choices){

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                if (position == getCount()) {
                    ((TextView)v.findViewById(android.R.id.text1)).setText("");
                    ((TextView)v.findViewById(android.R.id.text1)).setHint(getItem(getCount())); //"Hint to be displayed"
                }

                return v;
            }
            @Override
            public int getCount() {
                return super.getCount()-1; // don't display last item. It is used as hint.
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Adding elements :
        for(String _choice: i_Choices){
            adapter.add(_choice);
        }
        adapter.add(i_Hint); // The last string is the hint

        i_Spinner.setAdapter(adapter);
        i_Spinner.setSelection(adapter.getCount()); //Hide item


    }

    private void initSpinnerWithNewHintAdapter(Spinner i_Spinner, String i_Hint, String[] i_Choices,
        ColorStateList i_ColorStateList){
        // The plain adapter holds only the choices; HintSpinnerArray wraps it together with the
        // hint text, a hint layout and the name field's hint colours.
        final ArrayAdapter<String>adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                i_Choices);

        final HintSpinnerArray _hintSpinner = new HintSpinnerArray(adapter, R.layout.hint_spinner_layout, i_Hint, i_ColorStateList, getContext());
        i_Spinner.setAdapter(_hintSpinner);
        // Start on the hint row, which stands just after the choices.
        i_Spinner.setSelection(_hintSpinner.getCount());

    }

    /**
     * Stops the loading state started by save or erase before dismissing, and the dismissal then
     * runs onDismiss.
     */
    private void close(){
        ModalManager.getInstance().stopLoading();
        this.dismiss();
    }


    /**
     * Hides the keyboard through the window token of the activity's focused view, and does nothing
     * when the service, the activity or a focused view is absent.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputMethodManager != null && getActivity() != null && getActivity().getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }


    @Override
    public void onClick(View view) {
        // Every click handled here vibrates first, including a tap on the background container.
        VibrationManager.vibrate();
        switch (view.getId()){
            // Tapping the container around the fields hides the keyboard.
            case R.id.modal_aer_main_container :
                hideSoftKeyboard();
                break;
            case R.id.modal_aer_qmbutton:
                ModalManager.getInstance()
                        .show(ModalManager.MODAL_TYPE.INFORMATION, null);
                break;
            case R.id.modal_aer_save:
                switch (m_Type){
                    case ADD_READER:
                        createProfileFromForm();
                        break;
                    case EDIT_READER:
                        editProfileFromForm();
                        break;
                    default:
                        break;
                }
                break;
            case R.id.modal_aer_erase:
                switch (m_Type){
                    case ADD_READER:
                        // onViewCreated hides the erase button in add mode; this branch only
                        // dismisses.
                        dismiss();
                        break;
                    case EDIT_READER:

                        // The callback runs only if the user confirms: it starts loading and asks
                        // the user controller to remove the profile. Title, message and both
                        // button texts come from localization.
                        HashMap<String, Object> param = new HashMap<String, Object>();
                        param.put(ConfirmationDialog.CONFIRM_CALLBACK_KEY, new ConfirmationDialog.Callback() {
                            @Override
                            public void onValidate() {
                                ModalManager.getInstance().startLoading();
                                RefManager.getInstance().getUserController()
                                        .RemoveUserProfile(m_UserProfile);
                            }
                        });
                        param.put(ConfirmationDialog.CONFIRM_TITLE_KEY, LocalizationManager.getInstance().getLocalizedString(LocalizationManager.ADD_READER_ERASE_TITLE));
                        param.put(ConfirmationDialog.CONFIRM_MESSAGE_KEY, LocalizationManager.getInstance().getLocalizedString(LocalizationManager.ADD_READER_ERASE_DESC));
                        param.put(ConfirmationDialog.CONFIRM_BTN_NO_KEY, LocalizationManager.getInstance().getLocalizedString(LocalizationManager.ADD_READER_ERASE_BTN_NO));
                        param.put(ConfirmationDialog.CONFIRM_BTN_YES_KEY, LocalizationManager.getInstance().getLocalizedString(LocalizationManager.ADD_READER_ERASE_BTN_YES));

                        ModalManager.getInstance().show(ModalManager.MODAL_TYPE.CONFIRM, param);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.modal_aer_close:
                dismiss();
                break;
        }
    }

    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
        // Codes 300 to 302 trigger a profile sync from the server, 911 stops loading and dismisses
        // through close(), and any other code is ignored.
        switch (i_NotificationType){
            case 300:
            case 301:
            case 302:
                RefManager.getInstance().getUserController().SyncUserProfilesFromServer();
                break;
            case 911:
                close();
                break;
            default:
                break;
        }
    }

}
