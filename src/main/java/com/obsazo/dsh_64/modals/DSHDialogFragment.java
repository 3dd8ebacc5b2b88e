package com.obsazo.dsh_64.modals;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;

/**
 * Base of the app's titled modals (readers, age gate, confirmations, information). A subclass
 * inflates its layout in onCreateView and assigns the views below; this class gives every modal
 * the same frame: no title bar, full screen over a transparent window, the title bar and the
 * close button's background in the theme colour of the current avatar, and the title font.
 */
public abstract class DSHDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * A subclass must assign m_TitleView, m_TitleLayout and m_BackgroundCloseButton before
     * onViewCreated runs. A null one throws there.
     */
    protected View m_rootView;
    protected TextView m_TitleView;
    protected LinearLayout m_TitleLayout;
    protected LinearLayout m_MainContainer;
    protected Button m_CloseButton;
    protected View m_BackgroundCloseButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before onCreateDialog builds the dialog, or it has no
        // effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DSHTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog _dialog = super.onCreateDialog(savedInstanceState);
        // Removes the default window background, so only the modal's own layout is visible.
        _dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return _dialog;
    }

    /**
     * Subclasses call this after assigning the views in onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the status bar while the modal is shown.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The colour string must be in a form Color.parseColor accepts, such as "#RRGGBB". Any
        // other form throws IllegalArgumentException.
        int _primaryColor = Color.parseColor(DSHContentHelper.getPrimaryColor());
        m_TitleLayout.setBackgroundColor(_primaryColor);
        m_BackgroundCloseButton.setBackgroundColor(_primaryColor);
        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_TitleView, getContext());
    }
}
