/*
 * Shows a full-screen dialog announcing a newly reached rank. It displays the rank name from the
 * serialized ProfileRank argument and the current user's star count, under a rotating shine image.
 * Each onResume restarts the rotation and schedules m_CloseDialogRunnable for 8000 ms later; that
 * runnable fades the view out and then dismisses. onPause cancels the pending close, so a pause
 * and resume restarts the full delay. The dismiss button and the timer both close the dialog, and
 * when the view is torn down the EventListener, if one is set, gets onLevelUpDismiss.
 */
package com.obsazo.dsh_64.modals;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ReaderManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.util.Callbacks;
import com.obsazo.dsh_64.util.SafeHandler;
import com.evtetec.ProfileRank;

import java.io.Serializable;

public class LevelUpDialog extends DialogFragment implements View.OnClickListener {

    public final String TAG = this.getClass().getName();

    /**
     * Read back from the arguments bundle in onCreate, so the rank survives fragment recreation.
     */
    private ProfileRank m_ProfileRank;
    /**
     * Loaded once in onCreate and restarted on the shine view at every onResume.
     */
    private Animation m_RotateAnimation;
    private View m_View;
    private TextView m_Title;
    private TextView m_SubTitle;
    private TextView m_RankName;
    private TextView m_StarCount;
    private ImageView m_ShineView;
    private ImageView m_TrophyView;
    private Button m_Button;
    /**
     * Set either by newInstance or, failing that, from a host activity that implements
     * EventListener.
     */
    private EventListener m_Listener;
    /**
     * A new handler is created on each onResume and set to null in onDismiss.
     */
    private SafeHandler m_Handler;

    public static final String KEY_PROFILE_RANK = "profile_rank";

    /**
     * Creates the dialog with the rank stored in its arguments; use this instead of the
     * constructor, because onCreate reads the rank from the arguments.
     */
    public static LevelUpDialog newInstance(ProfileRank i_ProfileRank, EventListener i_Listener) {

        LevelUpDialog _levelUpDialog = new LevelUpDialog();
        Bundle _bundle = new Bundle();
        _bundle.putSerializable(KEY_PROFILE_RANK, i_ProfileRank);
        // The listener is held in a field rather than the arguments bundle, so it is never
        // serialized; after recreation the hosting activity is used if it implements EventListener.
        _levelUpDialog.m_Listener = i_Listener;
        _levelUpDialog.setArguments(_bundle);
        return _levelUpDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null if the dialog was not built through newInstance, so this line
        // depends on that factory.
        m_ProfileRank = (ProfileRank) getArguments().getSerializable(LevelUpDialog.KEY_PROFILE_RANK);
        // Only fills the listener when newInstance did not set one.
        if (m_Listener == null && getActivity() instanceof EventListener) {
            m_Listener = (EventListener) getActivity();
        }
        // setStyle has to run before the dialog is created, which is why it is called here in
        // onCreate and not later.
        setStyle(STYLE_NO_TITLE, R.style.DSHTheme);
        m_RotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_around_center_point);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Landscape or portrait layout is chosen from the orientation value shared in
        // ContentManager, not from this fragment's own configuration.
        if(ContentManager.CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE){
            m_View = inflater.inflate(R.layout.modal_levelup_landscape, container, false);
        }else{
            m_View = inflater.inflate(R.layout.modal_levelup, container, false);
        }

        // System UI is hidden on the new view here, and again in onViewCreated and onResume.
        ReaderManager.getInstance().hideSystemUI(m_View);

        m_Title = (TextView) m_View.findViewById(R.id.modal_lvlup_title);
        m_SubTitle = (TextView) m_View.findViewById(R.id.modal_lvlup_sub_title);
        m_RankName = (TextView) m_View.findViewById(R.id.modal_lvlup_rank_title);
        m_StarCount = (TextView) m_View.findViewById(R.id.modal_lvlup_describe);
        m_ShineView = (ImageView) m_View.findViewById(R.id.modal_lvlup_shine);
        m_TrophyView = (ImageView) m_View.findViewById(R.id.modal_lvlup_trophy);
        m_Button = (Button) m_View.findViewById(R.id.modal_lvlup_button);
        m_Button.setOnClickListener(this);

        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_Title, getContext());
        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_RankName, getContext());
        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_StarCount, getContext());
        DSHStyleHelper.applyMatterhornSerifTo(m_SubTitle, getContext());

        return m_View;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ReaderManager.getInstance().hideSystemUI(getView());
        m_Title.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.LEVEL_UP_CONGRATULATIONS));
        m_SubTitle.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.LEVEL_UP_YOU_EARNED));
        // The star count comes from the current user profile, not from the rank that was passed
        // in.
        m_RankName.setText(m_ProfileRank.getName());
        m_StarCount.setText(String.valueOf(DSHContentHelper.getCurrentUserProfile().getStars()));
        m_Button.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.LEVEL_UP_DISMISS));
        // The rotation starts from the start action of an otherwise empty property animation, so
        // it begins when that animator starts rather than during this call.
        m_ShineView.animate()
        .withStartAction(new Runnable() {
            @Override
            public void run() {
                m_ShineView.clearAnimation();
                m_ShineView.startAnimation(m_RotateAnimation);
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first replaces any rotation still attached, so the animation never stacks on
        // resume.
        m_ShineView.clearAnimation();
        m_ShineView.startAnimation(m_RotateAnimation);

        ReaderManager.getInstance().hideSystemUI(getView());

        m_Handler = new SafeHandler();
        // Auto-close after eight seconds of uninterrupted visibility; onPause removes this post.
        m_Handler.postDelayed(m_CloseDialogRunnable,8000);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, whether or not the dialog is closing.
        ReaderManager.getInstance().releaseAchievements();
        m_ShineView.clearAnimation();
        if (m_Handler != null) {
            // The null check covers a pause that happens before any onResume has created the
            // handler.
            m_Handler.removeCallbacks(m_CloseDialogRunnable);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click vibrates, including clicks on ids other than the button.
        VibrationManager.vibrate();
        switch (v.getId()) {
            case R.id.modal_lvlup_button:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        m_ShineView.clearAnimation();
        // Removing the pending close stops the timer from firing after the dialog is already gone.
        m_Handler.removeCallbacks(m_CloseDialogRunnable);
        m_Handler = null;
    }

    @Override
    public void onDestroyView() {
        // Because this runs in onDestroyView, the listener is told whenever the dialog's view is
        // torn down, however the dialog was closed.
        if (m_Listener != null) {
            m_Listener.onLevelUpDismiss();
        }
        super.onDestroyView();
    }

    /**
     * The done flag lets the fade-out start only once per dialog instance, even if a later
     * onResume posts this runnable again. The dismiss waits for the fade-out callback, which is
     * registered before the fade starts.
     */
    private Runnable m_CloseDialogRunnable = new Runnable() {

        boolean done = false;

        @Override
        public void run() {
            if (!done) {
                done = true;
                Callbacks.setFadeOutCallback(new Callbacks.FadeOutCallback() {
                    @Override
                    public void onAnimationEnd() {
                        LevelUpDialog.this.dismiss();
                    }
                });
                DSHStyleHelper.playFadeOut(getActivity(), getView());
            }
        }
    };

    /**
     * Implementers must be Serializable because this interface extends Serializable.
     */
    public interface EventListener extends Serializable {

        void onLevelUpDismiss();
    }

}
