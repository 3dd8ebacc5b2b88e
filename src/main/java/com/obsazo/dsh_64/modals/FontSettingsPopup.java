/*
 * Runs the reader's font-size popup, which changes the reader font size in steps of 10 through
 * ReaderManager's shared viewer settings. After each change it pushes the settings to the reader
 * web view fragment so they take effect. The reader's system UI is hidden both when the popup view
 * is created and after it is dismissed. The popup closes on a tap on its full-screen backdrop, a
 * touch outside the dialog or the back button. The book being read arrives as a serializable
 * argument.
 */
package com.obsazo.dsh_64.modals;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ReaderManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.evtetec.Book;

/**
 * This class controls the behavior of the popup that is shown when the user presses the font settings button in the reader. 
 * It allows the user to choose from multiple font sizes.
 */
public class FontSettingsPopup extends DialogFragment implements View.OnClickListener, DialogInterface.OnDismissListener{

	public static final String KEY_BOOK = "book";
	
	private View m_rootView;
	private TextView m_Text;
	private Book m_Book;
	private Button m_ButtonSmall;
	private Button m_ButtonLarge;
	
	/**
	 * Create custom font size modal
	 * @param i_Book the book being read
	 * @return the font settings popup
	 */
	public static FontSettingsPopup newInstance(Book i_Book) {
		FontSettingsPopup _popup = new FontSettingsPopup();
		Bundle args = new Bundle();
		args.putSerializable(KEY_BOOK, i_Book);
		_popup.setArguments(args);
		return _popup;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The book is read back from the arguments, so the popup must be created through
		// newInstance.
		m_Book = (Book) getArguments().getSerializable(KEY_BOOK);
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);	
		wm.getDefaultDisplay().getMetrics(metrics);
		
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Back presses and touches outside the dialog window both close the popup.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(this);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The dialog's disappearance can bring the status and navigation bars back, so they are
		// hidden again to keep the reader full-screen.
		ReaderManager.getInstance().hideSystemUI(getView());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		m_rootView = inflater.inflate(R.layout.popup_font_settings, container, false);
		
		m_Text = (TextView) m_rootView.findViewById(R.id.textview_appearance);
		m_ButtonSmall = (Button) m_rootView.findViewById(R.id.button_small_font);
		m_ButtonLarge = (Button) m_rootView.findViewById(R.id.button_large_font);
		m_ButtonSmall.setOnClickListener(this);
		m_ButtonLarge.setOnClickListener(this);
		
		// tap to close handler
		RelativeLayout parentRelativeLayout = (RelativeLayout)m_rootView.findViewById(R.id.font_settings_relative_layout);
		// The root layout fills the popup, so a tap anywhere except on a button reaches onClick
		// with this id and closes the popup.
		parentRelativeLayout.setOnClickListener(this);

		return m_rootView;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ReaderManager.getInstance().hideSystemUI(getView());
		// A transparent window background lets only the layout's own drawing show, instead of the
		// default dialog frame.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));   
		m_Text.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.FONT_SETTINGS_APPEARANCE));
	}

	@Override
	public void onClick(View v) {
		VibrationManager.vibrate();
 
		// The size is read once per click, and the change is applied relative to this value.
		int fontSize = ReaderManager.getInstance().getViewerSettings().getFontSize();
		
		switch (v.getId()) {
		case R.id.font_settings_relative_layout: //Tapped outside of modal, so close popup
			dismiss();
			break;
		case R.id.button_small_font:
			// Shrinking is allowed only from 100 upwards, so the smallest reachable size is 90.
			// From 100 it goes to 90, and a further tap is ignored.
			if (fontSize >= 100){
				ReaderManager.getInstance().getViewerSettings().setFontSize(fontSize - 10);
				// The settings object is changed in place and then handed to the web view
				// fragment; without this call the new size would not show.
				ReaderManager.getInstance().getReaderWebViewFragment().updateSettings(ReaderManager.getInstance().getViewerSettings());
			} 

			break;
		case R.id.button_large_font:
			// Growing is allowed only below 450. Starting from a multiple of 10, the size stops at
			// 450 (440 goes to 450, and then the tap is ignored).
			if (fontSize < 450){
				ReaderManager.getInstance().getViewerSettings().setFontSize(fontSize + 10);
				ReaderManager.getInstance().getReaderWebViewFragment().updateSettings(ReaderManager.getInstance().getViewerSettings());
			} 
			break;
		default:
			break;
		}
	}
}
