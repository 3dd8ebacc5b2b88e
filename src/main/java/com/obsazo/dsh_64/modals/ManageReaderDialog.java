/*
 * Lists the household's reader profiles and lets tokens be moved to each reader. The profile whose
 * getHoh() is true fills the header (avatar, name, rank, token balance), and every other profile
 * becomes a TableRow with minus and plus buttons that change that reader's tokens one at a time.
 * Each tap updates the row's number at once and sends a one-entry credit delta to the user
 * controller. When ContentManager notification 303 arrives, the header balance is re-read and the
 * buttons in every row are recoloured, using the avatar colour that each row keeps in its tag. The
 * dialog listens for notifications only while resumed and dispatches notification 808 when it is
 * dismissed; the other buttons dismiss and open the shop or the add/edit reader modal.
 */
package com.obsazo.dsh_64.modals;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.fragments.ShopFragment;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.helpers.SharedPrefHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.NavigationManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.widgets.CircularImageView;
import com.evtetec.UserProfile;

import java.util.HashMap;
import java.util.List;

public class ManageReaderDialog extends DSHDialogFragment implements ContentManager.NotificationListener
{
    /**
     * Background colour for plus and minus buttons that cannot be used.
     */
    private final String DARK_GREY_COLOR = "#5C5C5C";
    /**
     * The header profile; its credits decide whether the plus buttons work, and it is re-read when
     * notification 303 arrives.
     */
    private UserProfile m_MainUserProfile;
    private List<UserProfile> m_ProfilesList;
    private CircularImageView m_HoHAvatar;
    private TextView m_HoHName, m_HoHRank, m_HoHToken, m_TableTitle;
    private ImageView m_EditView;
    private Button m_AddButton, m_ContinueButton, m_PurchaseButton;
    /**
     * Holds one TableRow per profile other than the header one; the loops check instanceof
     * TableRow before treating a child as a reader row.
     */
    private TableLayout m_TableView;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_rootView = inflater.inflate(R.layout.modal_managereader, container, false);
        m_HoHAvatar = (CircularImageView) m_rootView.findViewById(R.id.modal_mr_hoh_img);
        m_EditView = (ImageView) m_rootView.findViewById(R.id.modal_mr_edit);
        m_HoHName = (TextView) m_rootView.findViewById(R.id.modal_mr_hoh_name);
        m_HoHRank = (TextView) m_rootView.findViewById(R.id.modal_mr_hoh_rank);
        m_HoHToken = (TextView) m_rootView.findViewById(R.id.modal_mr_hoh_token);
        m_TableTitle = (TextView) m_rootView.findViewById(R.id.modal_mr_table_title);
        m_PurchaseButton = (Button) m_rootView.findViewById(R.id.modal_mr_purchase);
        m_AddButton = (Button) m_rootView.findViewById(R.id.modal_mr_addreader);
        m_ContinueButton = (Button) m_rootView.findViewById(R.id.modal_mr_continue);
        m_TableView = (TableLayout) m_rootView.findViewById(R.id.modal_mr_table);

        // These views are fields of DSHDialogFragment, which this class extends; they are assigned
        // here from this dialog's layout.
        m_TitleView = (TextView) m_rootView.findViewById(R.id.modal_mr_title);
        m_TitleLayout = (LinearLayout) m_rootView.findViewById(R.id.modal_mr_title_layout);
        m_MainContainer = (LinearLayout)m_rootView.findViewById(R.id.modal_mr_main_container);
        m_CloseButton = (Button) m_rootView.findViewById(R.id.modal_mr_close);
        m_BackgroundCloseButton = m_rootView.findViewById(R.id.modal_mr_close_bg);

        // All of these route to onClick below, which switches on the view id; reader rows get
        // their own listeners in addReaderProfile.
        m_HoHAvatar.setOnClickListener(this);
        m_PurchaseButton.setOnClickListener(this);
        m_AddButton.setOnClickListener(this);
        m_ContinueButton.setOnClickListener(this);
        m_CloseButton.setOnClickListener(this);

        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_HoHName, getContext());
        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_TableTitle, getContext());

        DSHStyleHelper.applyMatterhornTo(m_HoHRank, getContext());
        DSHStyleHelper.applyMatterhornTo(m_HoHToken, getContext());


        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        m_TitleView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MANAGE_READERS_TITLE));
        m_TableTitle.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MANAGE_READERS_GIVE_TOKENS));
        m_AddButton.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MANAGE_READERS_BTN_ADD_READER));
        m_PurchaseButton.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MANAGE_READERS_BTN_PURCHASE));
        m_ContinueButton.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MANAGE_READERS_BTN_CONTINUE));

        // Profiles are fetched fresh each time the view is created, so reopening the dialog shows
        // the current controller state.
        m_MainUserProfile = RefManager.getInstance().getUserController().GetMainUserProfile();
        m_ProfilesList = RefManager.getInstance().getUserController().GetUserProfiles();
        
        m_TableTitle.setVisibility( m_ProfilesList.size() > 1 ? View.VISIBLE : View.GONE);
        // The edit badge background must be a GradientDrawable; it is tinted with the app's
        // primary colour.
        GradientDrawable drawable = (GradientDrawable) m_EditView.getBackground();
        drawable.setColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));

        // The header profile fills the header views; every other profile appends a row, in list
        // order.
        for (UserProfile _profile : m_ProfilesList)
        {
            addReaderProfile(_profile);
        }

        // Show the token tutorial popover next to the first reader row until the user has given a token once
        if (m_ProfilesList.size() > 0 &&
            m_ProfilesList.get(0).getCredits() > 0 &&
            !SharedPrefHelper.getBoolean(getContext(), DSHContentHelper.concatenateKeyUserId("key_tutorial_manage_reader"), false))
        {
            // Only the first TableRow gets the tutorial, because the loop breaks after attaching
            // its listener. The gate above checks the credits of the first profile in the list.
            for (int i = 0; i < m_TableView.getChildCount(); i++)
            {
                View childView = m_TableView.getChildAt(i);
                if (childView instanceof TableRow)
                {
                    final TableRow row = (TableRow) childView;
                    final Button btn_plus = (Button) row.findViewById(R.id.row_user_btn_plus);
                    final TextView tw_name = (TextView) row.findViewById(R.id.row_user_name);
                    // The popover waits for the row's layout pass so that
                    // getFrameForView(btn_plus) returns real on-screen bounds; the listener
                    // removes itself after the first call, so the popover is shown once.
                    row.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
                    {

                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom)
                        {
                            // The first "%@" in the localized tutorial text is replaced with the
                            // reader's displayed name.
                            String popoverMessage = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MANAGE_READER_TUTORIAL).replaceFirst("%@", tw_name.getText().toString());
                            PopoverView popoverView = new PopoverView(getContext(), popoverMessage, 16.0F, "#000000");
                            popoverView.showPopoverFromRectInViewGroup((ViewGroup) getDialog().getWindow().getDecorView(), PopoverView.getFrameForView(btn_plus), 1, true, 5);
                            row.removeOnLayoutChangeListener(this);
                        }
                    });
                    break;
                }
            }
        }

        // Enables or disables the add button from the profile count right after the table is
        // built.
        verifyProfileMax();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and removing in onPause means notify only runs while the dialog is
        // resumed.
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
        // Notification 808 goes out with no data on every dismissal, whichever button caused it.
        ContentManager.dispatchNotification(808, null);
    }

    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
        switch (i_NotificationType){
            // 303 re-reads the main profile, shows its new balance in the header, and recolours
            // every row's buttons against that balance.
            case 303:
                m_MainUserProfile = RefManager.getInstance().getUserController().GetMainUserProfile();
                m_HoHToken.clearFocus();
                // setTextKeepState replaces the text while keeping the view's current state, such
                // as the selection.
                m_HoHToken.setTextKeepState(String.valueOf(m_MainUserProfile.getCredits()));
                for (int i = 0; i < m_TableView.getChildCount(); i++)
                {
                    View childView = m_TableView.getChildAt(i);
                    // Only rows added by addReaderProfile carry an Integer tag (their avatar
                    // colour), so other children are skipped.
                    if (childView instanceof TableRow && childView.getTag() instanceof Integer)
                    {
                        UpdatePlusMinusColorButtons((Button) childView.findViewById(R.id.row_user_btn_plus),
                                (Button) childView.findViewById(R.id.row_user_btn_minus),
                                (TextView) childView.findViewById(R.id.row_user_token),
                                (Integer) childView.getTag());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        VibrationManager.vibrate();
        switch (v.getId())
        {
            case R.id.modal_mr_purchase:
            	// The dialog is dismissed before navigating or opening another modal; each branch
            	// below follows the same order.
            	dismiss();
                NavigationManager.getInstance().goTo(new ShopFragment());
                break;
            case R.id.modal_mr_hoh_img:
                dismiss();
                HashMap<String, Object> data = new HashMap<String, Object>();
                // The add/edit modal reads "type" and, for editing, "profile" from this map.
                data.put("type", AddEditReader.TYPE.EDIT_READER);
                data.put("profile", m_MainUserProfile);
                ModalManager.getInstance().show(ModalManager.MODAL_TYPE.ADD_EDIT_READER, data);
                break;
            case R.id.modal_mr_addreader:
                dismiss();
                HashMap<String, Object> _data = new HashMap<String, Object>();
                _data.put("type",  AddEditReader.TYPE.ADD_READER);
                ModalManager.getInstance().show(ModalManager.MODAL_TYPE.ADD_EDIT_READER, _data);
                break;
            case R.id.modal_mr_continue:
            // Continue and close fall through to the same dismiss.
            case R.id.modal_mr_close:
                dismiss();
                break;
        }
    }

    /**
     * Adds i_Value to the number shown in i_TextView and sends the same delta as a one-entry map
     * to the controller. For example, with "3" shown and i_Value -1, the view shows "2" and the
     * map sent is {profileId: -1}. The header balance is not changed here; it updates when
     * notification 303 arrives. The text must parse as an integer.
     */
    private void changeTokenCount(String i_ProfileId, TextView i_TextView, int i_Value){
        int _lastValue  = Integer.parseInt(i_TextView.getText().toString());
        i_TextView.setText(String.valueOf(_lastValue + i_Value));
        HashMap<String, Integer> data = new HashMap<String, Integer>();
        data.put(i_ProfileId, i_Value);
        RefManager.getInstance().getUserController().UpdateUserCredits(data);
    }

    private void addReaderProfile(final UserProfile i_Profile)
    {
        // The avatar icon is decoded from raw bytes and used by both the header and the rows.
        byte[] _rawData = DSHContentHelper.getIconForAvatarId(i_Profile.getAvatarId());
        Bitmap _bmpIcon = BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length);
        String _firstName = i_Profile.getFirstName();
        // The rank name is looked up from the profile's rank id through the user controller.
        String _rankName = RefManager.getInstance().getUserController().GetProfileRank(i_Profile.getRankId()).getName();
        String _tokenCount = String.valueOf(i_Profile.getCredits());

        // If several profiles have getHoh() true, the last one in the list ends up in the header.
        if (i_Profile.getHoh())
        {
            m_HoHAvatar.setImageBitmap(_bmpIcon);
            m_HoHAvatar.setBorderColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
            m_HoHName.setText(_firstName);
            m_HoHRank.setText(_rankName);
            m_HoHToken.setText(_tokenCount);
        }
        else
        {
            // The row is inflated with no parent; addView at the end of this method attaches it to
            // the table.
            TableRow row = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.row_user, null);
            CircularImageView iv_avatar = (CircularImageView) row.findViewById(R.id.row_user_img);
            ImageView iv_edit = (ImageView) row.findViewById(R.id.row_user_edit);
            TextView tw_name = (TextView) row.findViewById(R.id.row_user_name);
            TextView tw_rank = (TextView) row.findViewById(R.id.row_user_rank);
            final TextView tw_token = (TextView) row.findViewById(R.id.row_user_token);

            final Button btn_minus = (Button) row.findViewById(R.id.row_user_btn_minus);
            final Button btn_plus = (Button) row.findViewById(R.id.row_user_btn_plus);

            DSHStyleHelper.applyMatterhornSerifSemiBoldTo(tw_name, getContext());
            DSHStyleHelper.applyMatterhornTo(tw_rank, getContext());
            DSHStyleHelper.applyMatterhornTo(tw_token, getContext());

            // The per-avatar colour is used for the border, the edit badge and the active buttons,
            // and is stored as the row tag for later recolouring.
            final int _avatarColor = Color.parseColor(DSHContentHelper.getPrimaryColorForAvatarId(i_Profile.getAvatarId()));

            iv_avatar.setImageBitmap(_bmpIcon);
            iv_avatar.setBorderColor(_avatarColor);
            GradientDrawable drawable = (GradientDrawable) iv_edit.getBackground();
            drawable.setColor(_avatarColor);
            tw_name.setText(_firstName);
            tw_rank.setText(_rankName);
            tw_token.setText(_tokenCount);

            UpdatePlusMinusColorButtons(btn_plus, btn_minus, tw_token, _avatarColor);

            iv_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VibrationManager.vibrate();
                    ManageReaderDialog.this.dismiss();
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("type",  AddEditReader.TYPE.EDIT_READER);
                    data.put("profile", i_Profile);
                    ModalManager.getInstance().show(ModalManager.MODAL_TYPE.ADD_EDIT_READER, data);
                }
            });

            btn_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VibrationManager.vibrate();
                    // The row's number must be above zero; this check works alongside the
                    // setClickable(false) applied by UpdatePlusMinusColorButtons.
                    if (Integer.parseInt(tw_token.getText().toString()) > 0) {
                        changeTokenCount(i_Profile.getProfileId(), tw_token, -1);
                        UpdatePlusMinusColorButtons(btn_plus, btn_minus, tw_token, _avatarColor);
                    }
                }
            });

            btn_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VibrationManager.vibrate();
                    // m_MainUserProfile is re-read only on notification 303, so this check uses
                    // the balance from the last refresh.
                    if (m_MainUserProfile.getCredits() > 0)
                    {
                        // The first successful give marks the tutorial as seen under a per-user
                        // key, so the popover does not show again.
                        SharedPrefHelper.putBoolean(getContext(), DSHContentHelper.concatenateKeyUserId("key_tutorial_manage_reader"), true);
                        changeTokenCount(i_Profile.getProfileId(), tw_token, 1);
                        UpdatePlusMinusColorButtons(btn_plus, btn_minus, tw_token, _avatarColor);
                    }
                }
            });

            // notify reads this tag to recolour the row's buttons.
            row.setTag(_avatarColor);
            m_TableView.addView(row);
        }
    }

    /**
     * Colours the RelativeLayout parent of each button, which must have a GradientDrawable
     * background. The plus button is active while the main profile has credits above zero; the
     * minus button is active while the row shows more than zero. For example, with the main
     * profile at 0 and the row at 2, plus is grey and unclickable and minus takes the avatar
     * colour and stays clickable.
     */
    private void UpdatePlusMinusColorButtons(Button i_PlusButton, Button i_MinusButton, TextView i_TextView, int i_AvatarColor){

        int _tokenValue = Integer.parseInt(i_TextView.getText().toString());

        GradientDrawable drawable = (GradientDrawable) ((RelativeLayout)i_PlusButton.getParent()).getBackground();
        if(m_MainUserProfile.getCredits() > 0){
            drawable.setColor(i_AvatarColor);
            i_PlusButton.setClickable(true);
        }else{
            drawable.setColor(Color.parseColor(DARK_GREY_COLOR));
            i_PlusButton.setClickable(false);
        }

        drawable = (GradientDrawable) ((RelativeLayout)i_MinusButton.getParent()).getBackground();
        if(_tokenValue > 0){
            drawable.setColor(i_AvatarColor);
            i_MinusButton.setClickable(true);
        }else{
            drawable.setColor(Color.parseColor(DARK_GREY_COLOR));
            i_MinusButton.setClickable(false);
        }
    }

    /**
     * Counts every profile from the controller, the header one included. With 5 profiles, Add is
     * enabled in black text; with 6 or more, it is disabled and grey.
     */
    private void verifyProfileMax(){
        if(RefManager.getInstance().getUserController().GetUserProfiles().size() >= 6){
            m_AddButton.setEnabled(false);
            m_AddButton.setTextColor(Color.GRAY);
        }else{
            m_AddButton.setEnabled(true);
            m_AddButton.setTextColor(Color.BLACK);
        }
    }
}
