/*
 * Asks for a birth year in a number field and accepts it only when the current year minus that
 * year is between 13 and 120. Pressing the OK button or Enter/Done on the keyboard both go through
 * onClick. A valid year calls onValidate on the AgeGateCallback held by ContentManager and then
 * dismisses. An invalid year shakes the main container and dismisses when the shake ends. Every
 * dismissal then calls onDismiss on that same callback, so the callback must be set before the
 * dialog is shown. The soft keyboard stays open except on non-tablet devices in landscape, where
 * it is hidden before submitting.
 */
package com.obsazo.dsh_64.modals;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.VibrationManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AgeGateDialog extends DSHDialogFragment
{

	public static String CALLBACK_KEY = "callback";

	private TextView m_ModalBody;
	private EditText m_EditText;
	private Button m_Button;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Forces the keyboard visible unless the device is a phone (isTablet false) in landscape,
		// the same case in which the editor listener hides it again.
		Dialog _dia = super.onCreateDialog(savedInstanceState);
		if (ContentManager.CURRENT_ORIENTATION != Configuration.ORIENTATION_LANDSCAPE ||
				getResources().getBoolean(R.bool.isTablet))
		{
            _dia.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		return _dia;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Runs on every dismissal, including right after onValidate for a valid year and after the
		// shake for an invalid one.
		ContentManager.getAgeGateCallback().onDismiss();
		super.onDismiss(dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_rootView = inflater.inflate(R.layout.modal_agegate, container, false);
		m_ModalBody = (TextView) m_rootView.findViewById(R.id.modal_ag_body);
		m_EditText = (EditText) m_rootView.findViewById(R.id.modal_ag_edt);
		m_Button = (Button) m_rootView.findViewById(R.id.modal_ag_btn);
		// Allows numeric input only; text the year parser still rejects, such as an empty field,
		// makes validBirthYear return false.
		m_EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		m_EditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
			    // Submits on a hardware Enter key event or on the IME Done action; && binds
			    // tighter than ||, so Done is accepted even when event is null.
			    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE))
			    {
					if (ContentManager.CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE &&
							!getResources().getBoolean(R.bool.isTablet))
						hideSoftKeyboard();
			        // Goes through the same onClick as the button, so both paths validate the same
			        // way.
			        onClick(m_Button);
			    }
			    // Returning false leaves the action unconsumed, so the IME's default handling
			    // still runs.
			    return false;
			}
		});

        m_MainContainer = (LinearLayout) m_rootView.findViewById(R.id.modal_ag_main_container);
        m_TitleView = (TextView) m_rootView.findViewById(R.id.modal_ag_title);
        m_TitleLayout = (LinearLayout) m_rootView.findViewById(R.id.modal_ag_title_layout);
        m_CloseButton = (Button) m_rootView.findViewById(R.id.modal_ag_close);
        m_BackgroundCloseButton = m_rootView.findViewById(R.id.modal_ag_close_bg);
		
		m_Button.setOnClickListener(this);
        m_CloseButton.setOnClickListener(this);
		
		DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_ModalBody, getContext());
		DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_EditText, getContext());
		DSHStyleHelper.applyMatterhornTo(m_Button, getContext());
		
		return m_rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
        m_TitleView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.AGE_GATE_TITLE));
		m_ModalBody.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.AGE_GATE_DESC));
		m_Button.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.AGE_GATE_BTN_OK));
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		
		VibrationManager.vibrate();
		
		switch (v.getId()) {
		case R.id.modal_ag_btn:
			if (validBirthYear())
			{
				ContentManager.getAgeGateCallback().onValidate();
				dismiss();
			}
			else
			{
				// A wrong year is not retried: the container shakes and the dialog closes when the
				// animation ends, so the callback gets onDismiss without onValidate.
				Animation _shakeItBaby = AnimationUtils.loadAnimation(getContext(), R.anim.anim_shake_nofun);
				_shakeItBaby.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {dismiss();}

					@Override
					public void onAnimationRepeat(Animation animation) {}
				});
				m_MainContainer.startAnimation(_shakeItBaby);
			}
			break;
        case R.id.modal_ag_close:
			dismiss();
			break;
		default:
			break;
		}
	}

	private boolean validBirthYear()
	{
		boolean isValid = true;
		String _yearString = m_EditText.getText().toString();
		// Both calendars start at the current time; only the user one is overwritten by the parsed
		// year, and only the YEAR fields are compared, so month and day play no part.
		Calendar _userCal = Calendar.getInstance(), _todayCal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		try
		{
			// Empty or unparsable text throws here and is caught below as an invalid year.
			_userCal.setTime(sdf.parse(_yearString));
		}
		catch (Exception e)
		{
			return false;
		}
		// Example: a year 30 before the current one gives 30 and passes, 12 before gives 12 and
		// fails, and 121 before fails the upper bound.
		int _yearDiff = _todayCal.get(Calendar.YEAR) - _userCal.get(Calendar.YEAR);
		if (_yearDiff < 13 || _yearDiff > 120)
			isValid = false;
		return isValid;
	}
	
	private void hideSoftKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the focused view of the hosting activity; if the service, the activity or the
		// focused view is missing, nothing happens.
		if (inputMethodManager != null && getActivity() != null && getActivity().getCurrentFocus() != null)
			inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	}
	
}
