/*
 * Shows the current user profile on its own: its avatar icon with a border in the avatar's colour,
 * first name, credits and stars, plus a manage button that leads through the age gate. The
 * button's handler closes this dialog and sets an AgeGateCallback in ContentManager that opens the
 * MANAGE_READER modal on validation. Only then does it show the AGE_GATE modal, so the callback is
 * in place before AgeGateDialog can call it. The window is sized to wrap its content each time the
 * dialog resumes.
 */
package com.obsazo.dsh_64.modals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.widgets.CircularImageView;
import com.evtetec.UserProfile;

import java.util.HashMap;

public class ChangeReaderAloneDialog extends DSHDialogFragment
{
	

	private CircularImageView iv_avatar;
	private TextView tw_username, tw_token_count, tw_star_count;
	private Button m_Button;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_rootView = inflater.inflate(R.layout.modal_changereader_alone, container, false);
		
		iv_avatar = (CircularImageView) m_rootView.findViewById(R.id.reader_avatar);
		tw_username = (TextView) m_rootView.findViewById(R.id.reader_username);
		tw_token_count = (TextView) m_rootView.findViewById(R.id.reader_user_token);
		tw_star_count = (TextView) m_rootView.findViewById(R.id.reader_user_stars);
		m_Button = (Button) m_rootView.findViewById(R.id.modal_cr_button);
		m_TitleView = (TextView) m_rootView.findViewById(R.id.modal_cr_title);
        m_TitleLayout = (LinearLayout) m_rootView.findViewById(R.id.modal_cr_title_layout);
		m_MainContainer = (LinearLayout) m_rootView.findViewById(R.id.modal_cr_main_container);
		m_CloseButton = (Button) m_rootView.findViewById(R.id.modal_cr_close);
        m_BackgroundCloseButton = m_rootView.findViewById(R.id.modal_cr_close_bg);
		m_Button.setOnClickListener(this);
        m_CloseButton.setOnClickListener(this);
		
		return m_rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

        m_TitleView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.CHANGE_READER_TITLE));
		m_Button.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.CHANGE_READER_MANAGE));

		UserProfile _profile = RefManager.getInstance().getUserController().GetCurrentUserProfile();
		
		byte[] _rawData = DSHContentHelper.getIconForAvatarId(_profile.getAvatarId());
		// The avatar icon arrives as encoded image bytes and is decoded here into a bitmap.
		Bitmap _bmpIcon = BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length);
		iv_avatar.setImageBitmap(_bmpIcon);
		// Color.parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException
		// for anything it cannot parse.
		iv_avatar.setBorderColor(Color.parseColor(DSHContentHelper.getPrimaryColorForAvatarId(_profile.getAvatarId())));
		tw_username.setText(_profile.getFirstName());
		tw_token_count.setText(String.valueOf(_profile.getCredits()));
		tw_star_count.setText(String.valueOf(_profile.getStars()));

		// INVISIBLE rather than GONE keeps the button's space, so the layout has the same size
		// online and offline.
		if (ContentManager.OFFLINE_MODE)
			m_Button.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Done in onResume because the dialog window exists by then; the window's attributes are
		// WindowManager.LayoutParams, hence the cast when they are set back.
		ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		getDialog().getWindow().setAttributes((WindowManager.LayoutParams)params);
	}
	
	@Override
	public void onClick(View v)
	{
		VibrationManager.vibrate();
		
		switch (v.getId()) {
		case R.id.modal_cr_button:
			dismiss();
			// Passed to the age gate empty.
			HashMap<String, Object> param = new HashMap<String, Object>();
			// Set before the age gate is shown because AgeGateDialog reads this callback on
			// validation and on every close; onDismiss is left empty since it also runs after
			// onValidate.
			ContentManager.setAgeGateCallback(new ContentManager.AgeGateCallback()
			{
				@Override
				public void onValidate() {
					ModalManager.getInstance().show(ModalManager.MODAL_TYPE.MANAGE_READER, null);
				}

				@Override
				public void onDismiss() {}
			});
			ModalManager.getInstance().show(ModalManager.MODAL_TYPE.AGE_GATE, param);
			break;
        case R.id.modal_cr_close:
            dismiss();
            break;
		default:
			break;
		}
	}
	
}
