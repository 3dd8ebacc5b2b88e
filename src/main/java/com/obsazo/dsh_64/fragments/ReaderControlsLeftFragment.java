/*
 * Offers three reading-mode buttons (read to me, auto play, read myself) and starts the chosen
 * mode. Touches on the three buttons and on the root view all go to onTouch. With one finger down,
 * onTouch acts on the touched view's id; for an extra finger, it hit-tests the buttons in screen
 * coordinates. Each mode handler vibrates, then either delegates to an EbookFixedActivity host or
 * sets the ReaderWebViewFragment media-overlay flags and opens page 1 of the ReaderActivity. The
 * button container is held weakly, so the show and hide methods do nothing once it is gone or
 * clear() has run.
 */
package com.obsazo.dsh_64.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.activities.ReaderActivity;
import com.obsazo.dsh_64.managers.AlertManager;
import com.obsazo.dsh_64.managers.AudioManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ReaderManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.reader.activities.EbookFixedActivity;
import com.evtetec.labs.readium.ReaderWebViewFragment;

import java.lang.ref.WeakReference;

public class ReaderControlsLeftFragment extends Fragment implements View.OnTouchListener
{
    private View m_View;
    private TextView m_ReadToMeTextView;
    private TextView m_AutoPlayTextView;
    private TextView m_ReadMyselfTextView;
    private ImageButton m_ReadToMeButton;
    private ImageButton m_AutoPlayButton;
    private ImageButton m_ReadMyselfButton;

    /**
     * The reference is weak so this fragment does not keep the layout alive; every user calls
     * get() and checks for null.
     */
    private WeakReference<LinearLayout> refLinearLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_reader_controls_left, container, false);
        m_ReadToMeTextView = (TextView) view.findViewById(R.id.control_left_tv_readToMe);
        m_AutoPlayTextView = (TextView) view.findViewById(R.id.control_left_tv_autoPlay);
        m_ReadMyselfTextView = (TextView) view.findViewById(R.id.control_left_tv_readMyself);

        m_ReadToMeButton = (ImageButton) view.findViewById(R.id.control_left_b_readToMe);
        m_AutoPlayButton = (ImageButton) view.findViewById(R.id.control_left_b_autoPlay);
        m_ReadMyselfButton = (ImageButton) view.findViewById(R.id.control_left_b_readMyself);

        m_ReadToMeButton.setOnTouchListener(this);
        m_AutoPlayButton.setOnTouchListener(this);
        m_ReadMyselfButton.setOnTouchListener(this);

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.reader_control_left_layout);
        refLinearLayout = new WeakReference<>(linearLayout);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The root view also routes its touches through onTouch
        view.setOnTouchListener(this);
        m_View = view;

        m_ReadToMeTextView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.READER_FIRST_PAGE_SELECT_READ_TO_ME));
        m_AutoPlayTextView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.READER_FIRST_PAGE_SELECT_AUTO_PLAY));
        m_ReadMyselfTextView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.READER_FIRST_PAGE_SELECT_READ_MYSELF));

        // Popup state in ReaderManager is reset each time the controls view is created.
        ReaderManager.getInstance().resetShowingPopups();
    }

    /**
     * targetValue is the final alpha and also sets the scale as 0.8 + 0.2 * targetValue, so 1.0
     * gives full size, 0.0 gives 0.8 and 0.5 gives 0.9. The layout is made VISIBLE before a
     * fade-in so the animation shows, and set GONE only after a fade-out to 0 ends; other targets
     * leave visibility as it is. The animation takes 250 ms.
     */
    public void animateVisibility(final float targetValue)
    {
        final float targetScaleValue = 0.8f + 0.2f * targetValue;
        final LinearLayout linearLayout = refLinearLayout.get();
        if (linearLayout == null)
            return;

        if (targetValue == 1.0f)
        {
            linearLayout.setVisibility(View.VISIBLE);
        }
        linearLayout.animate().alpha(targetValue).scaleX(targetScaleValue).scaleY(targetScaleValue).setDuration(250).withEndAction( new Runnable() {
            @Override
            public void run()
            {
                if (targetValue == 0.0f)
                {
                    linearLayout.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Jumps straight to the state a fade-out ends in (alpha 0, scale 0.8), but uses INVISIBLE so
     * the layout keeps its space; animateVisibility(1.0f) can fade it back in.
     */
    public void hideViewsInstantly()
    {
        LinearLayout linearLayout = refLinearLayout.get();
        if (linearLayout == null)
            return;

        linearLayout.setVisibility(View.INVISIBLE);
        linearLayout.setAlpha(0.0f);
        linearLayout.setScaleX(0.8f);
        linearLayout.setScaleY(0.8f);
    }

    public void clear()
    {
        refLinearLayout.clear();
    }

    private void showLowVolumePopupIfNeeded()
    {
        // Casts the current activity to ReaderActivity. The warning shows only for audio books
        // while the volume state is DOWN, and the system UI is hidden either way.
        if (((ReaderActivity) RefManager.getInstance().getCurrentActivity()).isAudioBook() && AudioManager.getInstance().getVolumeState() == AudioManager.VOLUME_STATE.DOWN) {
            AlertManager.getInstance().show(AlertManager.ALERT_TYPE.VOLUME_WARNING, null, this.getContext());
        }

        ReaderManager.getInstance().hideSystemUI(getView());
    }

    /******************************** TOUCH LISTENER ********************************/
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // getActionMasked drops the pointer index bits, so ACTION_POINTER_DOWN matches any added
        // finger and ACTION_DOWN the first finger.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // For ACTION_POINTER_DOWN, this is the index of the finger just added.
            int index = event.getActionIndex();
            int pointerCount = event.getPointerCount();
            // With one finger, the touched view's own id picks the mode; a touch on the root view
            // matches no case and does nothing.
            if (pointerCount == 1) {
                switch (v.getId()) {
                    case R.id.control_left_b_readToMe:
                        onReadToMeClicked();
                        break;
                    case R.id.control_left_b_autoPlay:
                        onAutoPlayClicked();
                        break;
                    case R.id.control_left_b_readMyself:
                        onReadByMyselfClicked();
                        break;
                }
            }
            else {
                int[] touchedPos = new int[2];
                v.getLocationOnScreen(touchedPos);
                // Event coordinates are relative to v, so adding v's screen position gives screen
                // coordinates: v at (100, 200) with the finger at (30, 40) yields (130, 240).
                float x = touchedPos[0] + event.getX(index);
                float y = touchedPos[1] + event.getY(index);
                if (viewContainsPosition(m_ReadToMeButton, x, y)) {
                    onReadToMeClicked();
                }
                else if (viewContainsPosition(m_AutoPlayButton, x, y)) {
                    onAutoPlayClicked();
                }
                else if (viewContainsPosition(m_ReadMyselfButton, x, y)) {
                    onReadByMyselfClicked();
                }
            }
        }

        // Returning true consumes every event, including moves and ups, on the buttons and on the
        // root view.
        return true;
    }

    private boolean viewContainsPosition(View view, float x, float y)
    {
        // The rectangle is in screen coordinates, so x and y must be screen coordinates too.
        int[] absPos = new int[2];
        view.getLocationOnScreen(absPos);
        Rect rect = new Rect(absPos[0], absPos[1], absPos[0] + view.getWidth(), absPos[1] + view.getHeight());
        // Rect.contains includes the left and top edges but excludes the right and bottom ones,
        // and the float position is truncated toward zero.
        return rect.contains((int) x, (int) y);
    }

    private void onReadToMeClicked()
    {
        VibrationManager.vibrate();
        // An EbookFixedActivity host handles the mode itself, given the tapped button, and the
        // steps below run only for other hosts.
        if (getActivity() instanceof EbookFixedActivity)
        {
            ((EbookFixedActivity) getActivity()).onReadToMeClick(m_ReadToMeButton);
            return;
        }
        // This mode passes the flags (false, false); auto play passes (true, false) and read
        // myself (false, true) before page 1 is opened.
        ReaderWebViewFragment.getInstance().setMediaOverlaysParameters(false, false);
        ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).openPage(1);
        showLowVolumePopupIfNeeded();
    }

    private void onAutoPlayClicked()
    {
        VibrationManager.vibrate();
        if (getActivity() instanceof EbookFixedActivity)
        {
            ((EbookFixedActivity) getActivity()).onAutoPlayClick(m_AutoPlayButton);
            return;
        }
        ReaderWebViewFragment.getInstance().setMediaOverlaysParameters(true, false);
        ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).openPage(1);
        showLowVolumePopupIfNeeded();
    }

    private void onReadByMyselfClicked()
    {
        VibrationManager.vibrate();
        if (getActivity() instanceof EbookFixedActivity)
        {
            ((EbookFixedActivity) getActivity()).onReadMyselfClick(m_ReadMyselfButton);
            return;
        }
        ReaderWebViewFragment.getInstance().setMediaOverlaysParameters(false, true);
        ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).openPage(1);
    }


}
