/*
 * Shows a video from a URL in a full-screen, title-less dialog whose media controller bar is shown
 * or hidden by taps. newInstance stores the URL in the arguments bundle and onCreate reads it
 * back. onCreateView wires the views and player listeners, and each onStart sets the video URI and
 * calls startLoading on the modal manager. The prepared listener stops loading, pauses ambient
 * audio and starts playback, while the error listener stops loading and dismisses. The playback
 * position is carried across recreation through the saved state bundle, and dismissal resumes
 * ambient audio and tells the navigation manager the dialog closed.
 */
package com.obsazo.dsh_64.modals;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.managers.AudioManager;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.NavigationManager;
import com.obsazo.dsh_64.managers.VibrationManager;

public class StreamVideoPopup extends DialogFragment implements View.OnClickListener {
    private final String TAG = getClass().getName();

    private RelativeLayout m_MainContainer;
    private VideoView m_VideoView;

    private View m_View;
    private String m_Url;
    private Button m_CloseButton;
    private FrameLayout m_ControlsWrapper;
    private int m_RestoredPosition;

    /**
     * The URL goes into the arguments bundle, not a field, because the framework restores
     * arguments when it recreates the fragment; onCreate reads it back under the same "url" key.
     */
    public static StreamVideoPopup newInstance(String i_Url) {
        StreamVideoPopup _popup = new StreamVideoPopup();

        Bundle args = new Bundle();
        args.putString("url", i_Url);
        _popup.setArguments(args);

        return _popup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be built through newInstance; without arguments getArguments returns
        // null and this line throws.
        m_Url = getArguments().getString("url");
        Log.v(TAG, m_Url);

        setStyle(STYLE_NO_TITLE, R.style.DSHTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        m_View = inflater.inflate(com.obsazo.dsh_64.R.layout.modal_stream_video, container);
        m_MainContainer = (RelativeLayout) m_View.findViewById(com.obsazo.dsh_64.R.id.modal_stream_container);
        m_VideoView = (VideoView) m_View.findViewById(com.obsazo.dsh_64.R.id.modal_stream_video_view);
        m_ControlsWrapper = (FrameLayout) m_View.findViewById(R.id.modal_stream_cntrls_wrapper);
        m_CloseButton = (Button) m_View.findViewById(com.obsazo.dsh_64.R.id.modal_stream_close);

        View _closeButtonBg = m_View.findViewById(com.obsazo.dsh_64.R.id.modal_stream_close_bg);
        _closeButtonBg.setBackgroundColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));

        // The container, the close button and the video view all share this listener, and onClick
        // treats any id other than the close button as a tap that toggles the controls.
        m_MainContainer.setOnClickListener(this);
        m_CloseButton.setOnClickListener(this);

        m_VideoView.requestFocus();

        m_VideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ModalManager.getInstance().stopLoading();
                dismiss();
                // Returning false lets VideoView go on with its own error handling after loading
                // is stopped and the dialog is dismissed.
                return false;
            }
        });

        m_VideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                AudioManager.getInstance().pauseAmbient();
                ModalManager.getInstance().stopLoading();
                mediaPlayer.start();
                m_VideoView.start();
            }
        });

        m_VideoView.setOnClickListener(this);

        return m_View;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Move the media controller into the toggleable controls wrapper
        MediaController _mc = new MediaController(getActivity());
        _mc.setAnchorView(m_VideoView);
        m_VideoView.setMediaController(_mc);
        ((ViewGroup) _mc.getParent()).removeView(_mc);
        // addView throws IllegalStateException for a child that already has a parent, so the
        // controller is first detached from the parent that setMediaController gave it.
        m_ControlsWrapper.addView(_mc);
        // The controls start hidden and only onClick changes this; INVISIBLE keeps the wrapper's
        // layout space reserved.
        m_ControlsWrapper.setVisibility(View.INVISIBLE);

        // With the window background transparent, the 0.9 dim amount leaves the screen behind the
        // layout mostly darkened.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setDimAmount(0.9f);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Keeps the playback position saved in onSaveInstanceState for onStart; on first creation there
            // is no bundle and playback starts at zero.
            m_RestoredPosition = savedInstanceState.getInt("position");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        m_VideoView.setVideoURI(Uri.parse(m_Url));
        // setVideoURI above restarts from the beginning on every onStart, so only a restored
        // position causes a seek. The field is cleared afterwards, so a later onStart without
        // recreation does not jump back to that old position.
        if (m_RestoredPosition > 0) {
            m_VideoView.seekTo(m_RestoredPosition);
            m_RestoredPosition = 0;
        }

        ModalManager.getInstance().startLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The position is read before the pause and is in milliseconds; onViewStateRestored picks
        // it up again under the same key.
        outState.putInt("position", m_VideoView.getCurrentPosition());

        m_VideoView.pause();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // This undoes pauseAmbient from the prepared listener. It also runs when the dialog closes
        // after an error or before preparation, when ambient audio was never paused.
        AudioManager.getInstance().resumeAmbient();
        NavigationManager.getInstance().closeDialog();
    }

    @Override
    public void onClick(View view) {
        // Every click vibrates first, including taps that only toggle the controls.
        VibrationManager.vibrate();

        switch (view.getId()) {
            case R.id.modal_stream_close:
                this.dismiss();
                break;
            default:
                // For example, a first tap on the video shows the controller bar, and a second tap
                // on the video or the container hides it again.
                if (m_ControlsWrapper.getVisibility() == View.INVISIBLE) {
                    m_ControlsWrapper.setVisibility(View.VISIBLE);
                } else {
                    m_ControlsWrapper.setVisibility(View.INVISIBLE);
                }
        }
    }
}
