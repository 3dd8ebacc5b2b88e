/*
 * Yes/no confirmation modal whose title, message, button labels and action all come from the
 * arguments Bundle built by newInstance. onCreateDialog copies the arguments into fields,
 * onCreateView binds the layout's views, including fields shared with DSHDialogFragment, and
 * onViewCreated pushes the text into them. The yes button runs the callback and then dismisses,
 * while no and the close button only dismiss. On phones the button row follows the screen
 * orientation, both when the view is created and on later configuration changes.
 */
package com.obsazo.dsh_64.modals;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.VibrationManager;

import java.io.Serializable;

public class ConfirmationDialog extends DSHDialogFragment
{

    /**
     * Action run on confirmation. It is stored in the arguments Bundle, so subclasses and anything
     * they hold must be serializable for the Bundle to be saved.
     */
    public abstract static class Callback implements Serializable
    {
        public abstract void onValidate();
    }

    public static String CONFIRM_CALLBACK_KEY = "callback";

    public static String CONFIRM_TITLE_KEY = "confirm_title";
    public static String CONFIRM_MESSAGE_KEY = "confirm_message";

    public static String CONFIRM_BTN_NO_KEY  = "confirm_btn_no";
    public static String CONFIRM_BTN_YES_KEY = "confirm_btn_yes";

    //UI
    private TextView m_ModalBody;

    private Button m_ButtonNo;
    private Button m_ButtonYes;

    //Callback
    private Callback m_Callback;

    //Desired Title and message
    private String m_Title;
    private String m_Message;
    private String m_ButtonTextNo;
    private String m_ButtonTextYes;

    private LinearLayout m_ButtonsLayout;

    /**
     * Strings go in with putSerializable and are cast back to String in onCreateDialog, so both
     * sides must use the same keys.
     */
    public static ConfirmationDialog newInstance(
            Callback i_Callback,
            String i_Title,
            String i_Message,
            String i_ButtonNo,
            String i_ButtonYes
    )
    {
        ConfirmationDialog _dialog = new ConfirmationDialog();

        Bundle _bundle = new Bundle();
        _bundle.putSerializable(CONFIRM_CALLBACK_KEY, i_Callback);
        _bundle.putSerializable(CONFIRM_TITLE_KEY, i_Title);
        _bundle.putSerializable(CONFIRM_MESSAGE_KEY, i_Message);
        _bundle.putSerializable(CONFIRM_BTN_NO_KEY, i_ButtonNo);
        _bundle.putSerializable(CONFIRM_BTN_YES_KEY, i_ButtonYes);

        _dialog.setArguments(_bundle);

        return _dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Arguments are read here; when shown as a dialog, the DialogFragment builds the dialog
        // before asking for the view, so onViewCreated finds these fields set.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Read the dialog content from the arguments
        m_Callback = (Callback) getArguments().getSerializable(CONFIRM_CALLBACK_KEY);
        m_Title = (String) getArguments().getSerializable(CONFIRM_TITLE_KEY);
        m_Message = (String) getArguments().getSerializable(CONFIRM_MESSAGE_KEY);
        m_ButtonTextNo = (String) getArguments().getSerializable(CONFIRM_BTN_NO_KEY);
        m_ButtonTextYes = (String) getArguments().getSerializable(CONFIRM_BTN_YES_KEY);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Title, container, close and background views are assigned to fields declared in
        // DSHDialogFragment.
        m_rootView = inflater.inflate(R.layout.modal_confirm, container, false);
        m_TitleView = (TextView) m_rootView.findViewById(R.id.modal_confirm_title);

        m_ModalBody = (TextView) m_rootView.findViewById(R.id.modal_confirm_body);

        m_ButtonNo = (Button) m_rootView.findViewById(R.id.modal_confirm_no);
        m_ButtonYes = (Button) m_rootView.findViewById(R.id.modal_confirm_yes);
        m_ButtonsLayout = (LinearLayout) m_rootView.findViewById(R.id.modal_confirm_buttons);
        m_MainContainer = (LinearLayout) m_rootView.findViewById(R.id.modal_confirm_main_container);

        m_TitleLayout = (LinearLayout) m_rootView.findViewById(R.id.modal_confirm_title_layout);

        m_CloseButton = (Button) m_rootView.findViewById(R.id.modal_confirm_close);
        m_BackgroundCloseButton = m_rootView.findViewById(R.id.modal_confirm_close_bg);

        // Every button reports to onClick, which tells them apart by id.
        m_ButtonNo.setOnClickListener(this);
        m_ButtonYes.setOnClickListener(this);
        m_CloseButton.setOnClickListener(this);
        DSHStyleHelper.applyMatterhornTo(m_ModalBody, getContext());
        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Applies the phone button layout for the orientation recorded in ContentManager.
        updateLayoutWithOrientation(ContentManager.CURRENT_ORIENTATION);

        m_TitleView.setText(m_Title);
        m_ModalBody.setText(m_Message);

        m_ButtonNo.setText(m_ButtonTextNo);
        m_ButtonYes.setText(m_ButtonTextYes);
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
    public void onClick(View v)
    {
       VibrationManager.vibrate();
        switch (v.getId())
        {
            case R.id.modal_confirm_yes:
                // The callback runs before dismiss, while the dialog is still attached.
                m_Callback.onValidate();
                dismiss();
                break;
            case R.id.modal_confirm_no:
            // No and close fall through to the same dismissal.
            case R.id.modal_confirm_close:
                dismiss();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Re-applies the button layout when the orientation changes, without rebuilding the view.
        super.onConfigurationChanged(newConfig);

        updateLayoutWithOrientation(newConfig.orientation);
    }

    /**
     * Landscape puts the two buttons side by side with weight 0.5 each, splitting the row evenly;
     * any other orientation stacks them with weight 1.0 each.
     */
    private void updateLayoutWithOrientation(int i_Orientation)
    {
        // Only phones adapt the buttons to the orientation
        if (getResources().getBoolean(R.bool.isTablet) == false)
        {
            if (i_Orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                m_ButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);

                // Weights change only when both buttons sit in a LinearLayout; otherwise only the
                // container's orientation changes.
                if (m_ButtonYes.getLayoutParams() instanceof LinearLayout.LayoutParams && m_ButtonNo.getLayoutParams() instanceof LinearLayout.LayoutParams)
                {
                    LinearLayout.LayoutParams _buttonParams = (LinearLayout.LayoutParams) m_ButtonYes.getLayoutParams();
                    _buttonParams.weight = 0.5f;
                    m_ButtonYes.setLayoutParams(_buttonParams);

                    _buttonParams = (LinearLayout.LayoutParams) m_ButtonNo.getLayoutParams();
                    _buttonParams.weight = 0.5f;
                    m_ButtonNo.setLayoutParams(_buttonParams);
                }


            }
            else
            {
                m_ButtonsLayout.setOrientation(LinearLayout.VERTICAL);

                if (m_ButtonYes.getLayoutParams() instanceof LinearLayout.LayoutParams && m_ButtonNo.getLayoutParams() instanceof LinearLayout.LayoutParams)
                {
                    LinearLayout.LayoutParams _buttonParams = (LinearLayout.LayoutParams) m_ButtonYes.getLayoutParams();
                    _buttonParams.weight = 1.0f;
                    m_ButtonYes.setLayoutParams(_buttonParams);

                    _buttonParams = (LinearLayout.LayoutParams) m_ButtonNo.getLayoutParams();
                    _buttonParams.weight = 1.0f;
                    m_ButtonNo.setLayoutParams(_buttonParams);
                }
            }
        }
    }
}
