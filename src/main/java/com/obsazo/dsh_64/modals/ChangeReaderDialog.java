/*
 * Lists the reader profiles in a grid and switches the current profile when one is tapped.
 * createUserList builds a fresh ReaderAdapter, with this dialog as its click listener, and a
 * DSHGridLayoutManager sized from the item_size_user dimension. It runs when the view is created
 * and again on each configuration change. Tapping a reader selects that profile, reports its
 * gender to FuseSDK, dispatches notifications 808 and 805, and closes the dialog. The manage
 * button leads through the age gate to the MANAGE_READER modal and is hidden while offline.
 */
package com.obsazo.dsh_64.modals;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.adapters.ReaderAdapter;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.widgets.DSHGridLayoutManager;
import com.fusepowered.FuseSDK;
import com.fusepowered.util.Gender;

import java.util.HashMap;

public class ChangeReaderDialog extends DSHDialogFragment implements ReaderAdapter.IEventListener
{
	
	private RecyclerView m_ListView;
	private Button m_Button;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_rootView = inflater.inflate(R.layout.modal_changereader, container, false);
		m_ListView = (RecyclerView) m_rootView.findViewById(R.id.modal_cr_list);
		m_Button = (Button) m_rootView.findViewById(R.id.modal_cr_button);
		m_TitleView = (TextView) m_rootView.findViewById(R.id.modal_cr_title);
		m_MainContainer = (LinearLayout) m_rootView.findViewById(R.id.modal_cr_main_container);
		m_TitleLayout = (LinearLayout) m_rootView.findViewById(R.id.modal_cr_title_layout);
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
		createUserList();
		
		if (ContentManager.OFFLINE_MODE)
			m_Button.setVisibility(View.INVISIBLE);
	}

    @Override
    public void onResume()
    {
        super.onResume();

        // Done in onResume, once the dialog window exists, so the window wraps its content in both
        // dimensions.
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams)params);
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Rebuilding the adapter and layout manager re-reads the item size dimension, which can
		// differ between configurations.
		createUserList();
	}
	
	private void createUserList()
	{
		ReaderAdapter _adapter = new ReaderAdapter(this);
		// getDimension returns pixels as a float, and the cast truncates it; for example, 96.6
		// becomes 96.
		LinearLayoutManager _layoutManager = new DSHGridLayoutManager(getContext(), (int) getContext().getResources().getDimension(R.dimen.item_size_user));	
		_layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		m_ListView.setAdapter(_adapter);
		m_ListView.setLayoutManager(_layoutManager);
	}
	
	@Override
	public void onClick(View v)
	{
		VibrationManager.vibrate();
		
		switch (v.getId()) {
		case R.id.modal_cr_button:
			dismiss();
			HashMap<String, Object> param = new HashMap<String, Object>();
			// Set before the age gate is shown because AgeGateDialog calls this callback on
			// validation and on every dismissal, including the empty onDismiss here.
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

	@Override
	public void onItemClick(String profile_id)
	{
		// Selection must come first so that GetCurrentUserProfile below returns the tapped profile
		// and its gender.
		RefManager.getInstance().getUserController().SelectUserProfile(profile_id);
        int _gender = RefManager.getInstance().getUserController().GetCurrentUserProfile().getGender();
        FuseSDK.registerCurrency(4, _gender);
        FuseSDK.registerGender(Gender.getGenderByCode(_gender));
		// 808 is dispatched before 805, and both are dispatched before the dialog closes.
		ContentManager.dispatchNotification(808, null);
		ContentManager.dispatchNotification(805, null);
		dismiss();
	}
	
}
