/*
 * Shows a fixed explanatory message in the add-reader flow, with an OK button and a close icon.
 * onCreateView binds the body and button, along with title, container and close views held by the
 * parent dialog class. onViewCreated fills in the localized title, body and button label. Both
 * buttons dismiss the dialog, and onDismiss then reopens the add/edit reader modal so the user
 * returns to the flow they left.
 */
package com.obsazo.dsh_64.modals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.VibrationManager;

/**
 * Information modal of the add reader flow; reopens the add/edit reader modal when dismissed.
 */
public class InformationDialog extends DSHDialogFragment{

	private Button m_Button;
	private TextView m_ModalBody;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		return dialog;
	}

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
		// The title, title layout, main container, close button and background-close fields are
		// declared on the parent class; they are bound here from this layout's own ids.
		m_rootView = inflater.inflate(R.layout.modal_information, container, false);
		m_ModalBody = (TextView) m_rootView.findViewById(R.id.modal_in_body);
		m_Button = (Button) m_rootView.findViewById(R.id.modal_in_btn);
		m_TitleView = (TextView)m_rootView.findViewById(R.id.modal_in_title);
		m_TitleLayout = (LinearLayout)m_rootView.findViewById(R.id.modal_in_title_layout);
		m_MainContainer = (LinearLayout)m_rootView.findViewById(R.id.modal_in_main_container);
		m_CloseButton = (Button)m_rootView.findViewById(R.id.modal_in_close);
		m_BackgroundCloseButton = (View)m_rootView.findViewById(R.id.modal_in_close_bg);

		// Only the OK button and the close icon are wired to onClick; this code sets no listener
		// on the background view.
		m_Button.setOnClickListener(this);
		m_CloseButton.setOnClickListener(this);
		
		DSHStyleHelper.applyMatterhornTo(m_ModalBody, getContext());
		DSHStyleHelper.applyMatterhornTo(m_Button, getContext());

		return m_rootView;
	}

	@Override
	public void onViewCreated(View i_View, Bundle i_SavedInstanceState) {
		super.onViewCreated(i_View, i_SavedInstanceState);
		// The text is set here rather than in onCreateView because the parent's onViewCreated runs
		// first on the views already bound.
		m_TitleView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.ADD_READER_WHYINFO_TITLE));
		m_ModalBody.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.ADD_READER_WHYINFO_DESC));
		m_Button.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.OK));
	}

	@Override
	public void onClick(View v) {
		VibrationManager.vibrate();
		switch (v.getId()) {
		// Both paths only dismiss the dialog; reopening the reader modal is left to onDismiss so
		// that any user dismissal behaves the same.
		case R.id.modal_in_btn:
		case R.id.modal_in_close:
			this.dismiss();
			break;
		default:
			break;
		}
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Every dismissal by button, close icon or other user means reopens the add/edit
		// reader modal; dismissals caused by rotation or the activity finishing do not.
		if (getActivity() == null || getActivity().isFinishing() || getActivity().isChangingConfigurations()) {
			return;
		}
		// No arguments are passed, so the add/edit reader modal opens with its default state.
		ModalManager.getInstance().show(ModalManager.MODAL_TYPE.ADD_EDIT_READER, null);
	}
}
