/*
 * Shows a reward modal after a book: one star pops in for each awarded star while a progress bar
 * and a marker star advance toward the next rank, then the modal fades itself out. onCreate reads
 * the user's star total and the current and next rank thresholds. onCreateView splits the bar into
 * one segment per star of the rank gap once layout gives it a width. onViewCreated builds the star
 * views and schedules their reveal. All timed work runs through m_Handler: each reveal queues the
 * bar runnable, which schedules the close, and pausing cancels that queue; the book is marked
 * completed at most once per instance.
 */
package com.obsazo.dsh_64.modals;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.AudioManager;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ReaderManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.util.Callbacks;
import com.obsazo.dsh_64.util.SafeHandler;
import com.evtetec.Book;

public class CollectStarDialog extends DialogFragment implements View.OnClickListener
{
    public final String TAG = getClass().getName();

    // UI handlers for the layout
    private View m_View;
    private TextView m_Title;
    private TextView m_ProgressStarText;
    private Button m_Button;

    private ProgressBar m_ProgressBar;
    private ImageView m_ProgressStar;

    // Linear layout used to place stars with same width
    private LinearLayout m_StarsContainer;
    private ImageView[] m_StarsArray;
    private ImageView[] m_StarsFXArray;

    // Linear layout used to place dynamically the separators
    private LinearLayout m_SeparatorContainer;

    // Same as separator container but with transparent view
    private RelativeLayout m_ProgressStarContainer;

    /**
     * User's total star count read in onCreate; setupNextStep later overwrites it with the
     * per-rank count it receives.
     */
    private int m_CurrentXP;
    /**
     * Bar percentages: m_LastProgress is what is shown and m_NewProgress is the target the bar
     * runnable climbs to, one point per tick.
     */
    private int m_LastProgress;
    private int m_NewProgress;
    /**
     * Star thresholds of the current and next rank; their difference gives the number of bar
     * segments and the divisor for percentages.
     */
    private int m_LastCap;
    private int m_NextCap;
    private int m_StarAwardedThisRank; // Used to calculate the percent total for the current rank
    private int m_TotalStarAwarded; // Used for the UI
    /**
     * Count of bar animations that have reached their target; it decides when the close is
     * scheduled.
     */
    private int m_NbStarShown;

    /**
     * Created in onCreate and set to null by onPause and onDismiss; onResume recreates it only
     * when it is null.
     */
    private SafeHandler m_Handler;

    /**
     * Milliseconds per one-point bar step, so a 20-point rise takes about 200 ms.
     */
    private final int ANIMATION_DELAY_COUNT = 10;
    /**
     * Here it only lengthens the close delay to 5000 ms; the reveal spacing in playAnimations uses
     * its own 1000 ms.
     */
    private final int TIME_BETWEEN_STARS = 1000;

    private Runnable m_ProgressBarRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Climbs one point per tick until the target; from 40 to 60 it reposts itself 20
            // times, 10 ms apart.
            if (m_LastProgress < m_NewProgress)
            {
                m_LastProgress++;
                UpdateProgressBarPosition(m_LastProgress);
                m_Handler.postDelayed(this, ANIMATION_DELAY_COUNT);
            }
            else
            {
                // Target reached: count this bar animation and record completion, which only takes
                // effect the first time.
                m_NbStarShown++;
                OnStarsCollected();
                m_LastProgress = m_NewProgress;
                // With three stars this holds once two bar animations have finished, so the fade
                // starts 5000 ms after that.
                if (m_NbStarShown >= m_StarsArray.length - 1)
                {
                    // last iteration
                    m_Handler.postDelayed(m_CloseDialogRunnable, 4000 + TIME_BETWEEN_STARS);
                }
            }
        }
    };

    private Runnable m_CloseDialogRunnable = new Runnable()
    {
        // Keeps the fade from running twice when the close is posted both from the bar runnable
        // and from onResume.
        boolean done = false;

        @Override
        public void run()
        {
            if (done == false)
            {
                done = true;
                // Registers dismiss as the fade-out end callback before the fade is started.
                Callbacks.setFadeOutCallback(new Callbacks.FadeOutCallback()
                {
                    @Override
                    public void onAnimationEnd()
                    {
                        dismiss();
                    }
                });
                DSHStyleHelper.playFadeOut(getActivity(), getView());
            }
        }
    };

    private Animation m_RotateAnimation;

    /**
     * Set by the first layout pass of the separator container; the listener starts playAnimations
     * only when this was already true.
     */
    private boolean m_isInit;

    // Set once the book completion has been recorded
    private boolean m_alreadyGaveStars;

    /**
     * Sets the bar (values above 100 are not applied) and slides the marker: left margin =
     * progress / 100 × bar width − 150 px, so 40% of 500 px gives 50.
     */
    private void UpdateProgressBarPosition(int progressValue)
    {
        if (progressValue <= 100)
        {
            m_ProgressBar.setProgress(progressValue);
        }

        RelativeLayout.LayoutParams _progressBarParams = (RelativeLayout .LayoutParams ) m_ProgressStarContainer.getLayoutParams();
        _progressBarParams.setMargins((int) (((float) m_ProgressBar.getProgress() / 100.f) * m_ProgressBar.getWidth()) - 150, 0, 0, 0);
        m_ProgressStarContainer.setLayoutParams(_progressBarParams);
    }

    public static final String KEY_BOOK = "book";
    private Book m_Book;

    /**
     * The book travels in the arguments Bundle as a Serializable and is read back in onCreate.
     */
    public static CollectStarDialog newInstance(Book i_Book)
    {
        CollectStarDialog _collectStarDialog = new CollectStarDialog();

        Bundle _bundle = new Bundle();

        _bundle.putSerializable(KEY_BOOK, i_Book);

        _collectStarDialog.setArguments(_bundle);

        return _collectStarDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retrieve the book from the bundle
        m_Book = (Book) getArguments().getSerializable(KEY_BOOK);

        m_alreadyGaveStars = false;

        m_isInit = false;
        m_Handler = new SafeHandler();

        m_CurrentXP = RefManager.getInstance().getUserController().GetCurrentUserProfile().getStars();

        m_LastCap = DSHContentHelper.getCurrentRank().getStarRequired();
        m_NextCap = DSHContentHelper.getNextRank().getStarRequired();

        // Example: 7 stars with thresholds 5 and 10 gives m_StarAwardedThisRank 2 and
        // m_TotalStarAwarded 7.
        m_StarAwardedThisRank = m_TotalStarAwarded = m_CurrentXP;
        m_StarAwardedThisRank -= m_LastCap;

        // Loaded once and shared by every shine that starts spinning.
        m_RotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_around_center_point);

        // Use the style without title
        setStyle(STYLE_NO_TITLE, R.style.DSHTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_View = inflater.inflate(R.layout.modal_collect_stars, container, false);
        ReaderManager.getInstance().hideSystemUI(m_View);
        // init UI element into layout
        m_Title = (TextView) m_View.findViewById(R.id.modal_cs_title);
        m_ProgressStarText = (TextView) m_View.findViewById(R.id.modal_cs_star_text);
        m_Button = (Button) m_View.findViewById(R.id.modal_cs_button);

        m_ProgressBar = (ProgressBar) m_View.findViewById(R.id.modal_cs_progressbar);
        m_ProgressStar = (ImageView) m_View.findViewById(R.id.modal_cs_star_progress);

        m_StarsContainer = (LinearLayout) m_View.findViewById(R.id.modal_cs_stars_container);

        m_SeparatorContainer = (LinearLayout) m_View.findViewById(R.id.modal_cs_separator_container);
        m_ProgressStarContainer = (RelativeLayout) m_View.findViewById(R.id.modal_cs_star_layout);

        // Landscape fits the marker star to its bounds; portrait keeps it unscaled and centred.
        if (ContentManager.CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE)
        {
            m_ProgressStar.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        else
        {
            m_ProgressStar.setScaleType(ImageView.ScaleType.CENTER);
        }


        m_Button.setOnClickListener(this);

        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_Title, getContext());

        // A gap to divide exists only when the next rank needs more stars; 2 stars into a gap of 5
        // start the bar at 40%.
        if (m_LastCap < m_NextCap)
        {
            m_LastProgress = (m_StarAwardedThisRank * 100) / (m_NextCap - m_LastCap);

            // Separators need the container's measured width, so they are built on the first
            // global layout, after which the listener removes itself.
            m_SeparatorContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    createSeparator(m_NextCap - m_LastCap);
                    if (m_isInit)
                        playAnimations();
                    else
                        m_isInit = true;

                    m_SeparatorContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            UpdateProgressBarPosition(m_LastProgress);
        }

        return m_View;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ReaderManager.getInstance().hideSystemUI(view);

        m_Title.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.COLLECT_STARS_WAY_TO_GO));
        m_Button.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.COLLECT_STARS_DISMISS));

        // Both sounds start together; onPause stops them through stopSFX.
        AudioManager.getInstance().playSFX(getContext(), R.raw.sfx_dsc_bk_fireworks);
        AudioManager.getInstance().playSFX(getContext(), R.raw.mx_dsc_bk_stars);

        // Books without a positive star award still show three stars.
        if (m_Book.getStarsAwarded() > 0)
        {
            setupStars(m_Book.getStarsAwarded());
        }
        else
        {
            setupStars(3);
        }

        // setupStars must have run first, because playAnimations reads m_StarsArray.
        playAnimations();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ReaderManager.getInstance().hideSystemUI(getView());

        // The handler is null only after onPause, which also dropped the pending reveals, so on
        // return the modal closes itself after 2 seconds instead of resuming the animation.
        if (m_Handler == null)
        {
            // Reactive the handler so the modal can be close without user interaction
            m_Handler = new SafeHandler();
            m_Handler.postDelayed(m_CloseDialogRunnable, 2000);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        AudioManager.getInstance().stopSFX();

        ReaderManager.getInstance().releaseAchievements();

        // Cancels all three queued runnables so none of them touch views while paused; onResume
        // checks the nulled handler.
        if (m_Handler != null)
        {
            m_Handler.removeCallbacks(m_ProgressBarRunnable);
            m_Handler.removeCallbacks(m_CloseDialogRunnable);
            m_Handler.removeCallbacks(m_AnimationRunnable);
            m_Handler = null;
        }
    }

    /**
     * Dismissing from the button still records completion, through onDestroyView.
     */
    @Override
    public void onClick(View v)
    {
        VibrationManager.vibrate();
        switch (v.getId())
        {
            case R.id.modal_cs_button:
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Stops queued bar steps and the auto-close once the dialog is gone.
        if (m_Handler != null)
        {
            m_Handler.removeCallbacks(m_ProgressBarRunnable);
            m_Handler.removeCallbacks(m_CloseDialogRunnable);
            m_Handler = null;
        }
    }

    @Override
    public void onDestroyView()
    {
        // Records completion if no bar animation finished before the view went away; the flag
        // stops it from being recorded twice.
        OnStarsCollected();
        ReaderManager.getInstance().closeDialog();

        super.onDestroyView();
    }

    private int m_PlaceHolderWidth;

    /**
     * Rebuilds the bar overlay as i_StepCount equal placeholders with a 1 dp black line between
     * neighbours, so n steps add n − 1 separators.
     */
    private void createSeparator(int i_StepCount)
    {
        if (m_SeparatorContainer.getChildCount() > 0)
        {
            m_SeparatorContainer.removeAllViews();
        }

        Log.v(TAG, "getActivity() = " + getActivity());
        // Skipped while detached, because the density comes from the activity.
        if (getActivity() != null)
        {
            // The width per step is rounded down in dp and then scaled back: 600 px at density 2
            // is 300 dp, which over 5 steps is 60 dp, so 120 px.
            double _density = getActivity().getResources().getDisplayMetrics().density;
            int _placeHolderWidth = ((int) (m_SeparatorContainer.getWidth() / _density)) / i_StepCount;
            m_PlaceHolderWidth = (int) (_placeHolderWidth * _density); // stored for the animation
            LinearLayout.LayoutParams _layoutParamsPlaceholder = new LinearLayout.LayoutParams(m_PlaceHolderWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams _layoutParamsSeparator = new LinearLayout.LayoutParams((int) (1 * _density), LinearLayout.LayoutParams.MATCH_PARENT);

            for (int i = 0; i < i_StepCount; ++i)
            {
                View _placeHolderView = new View(getContext());
                _placeHolderView.setLayoutParams(_layoutParamsPlaceholder);
                m_SeparatorContainer.addView(_placeHolderView);

                if (i < i_StepCount - 1)
                {
                    View _separatorView = new View(getContext());
                    _separatorView.setBackgroundColor(Color.BLACK);
                    _separatorView.setLayoutParams(_layoutParamsSeparator);
                    m_SeparatorContainer.addView(_separatorView);
                }
            }
        }
    }

    private void setupStars(int i_StarCount)
    {
        // A count of 0 or less creates no star views and leaves m_StarsArray unset. playAnimations
        // reads m_StarsArray.length, so it needs at least 1 star.
        if (i_StarCount >= 1)
        {
            m_StarsArray = new ImageView[i_StarCount];
            m_StarsFXArray = new ImageView[i_StarCount];

            LinearLayout.LayoutParams _layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            _layoutParams.setMargins(0, 0, 0, 0);
            _layoutParams.weight = 1.0f;
            _layoutParams.gravity = Gravity.CENTER;

            for (int i = 0; i < m_StarsArray.length; i++)
            {
                RelativeLayout _starContainer = new RelativeLayout(getContext());
                _starContainer.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams _relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                _starContainer.setLayoutParams(_relativeLayoutParams);

                ImageView imageView = new ImageView(getContext());
                imageView.setImageResource(R.drawable.icon_star);

                imageView.setLayoutParams(_layoutParams);
                // Star and shine start at zero scale and stay hidden until playAnimation grows
                // them.
                imageView.setScaleX(0.0f);
                imageView.setScaleY(0.0f);

                ImageView fxView = new ImageView(getContext());
                fxView.setImageResource(R.drawable.icon_star_shine);

                fxView.setLayoutParams(_layoutParams);

                fxView.setScaleX(0.0f);
                fxView.setScaleY(0.0f);

                m_StarsArray[i] = imageView;
                m_StarsFXArray[i] = fxView;

                // The shine is added first so it draws behind the star.
                _starContainer.addView(fxView);
                _starContainer.addView(imageView);
                m_StarsContainer.addView(_starContainer, _layoutParams);
            }
        }
    }

    /**
     * Puts the marker at m_PlaceHolderWidth × m_StarAwardedThisRank minus half its own width, then
     * queues one reveal per star at 500, 1500, 2500 ms and so on.
     */
    private void playAnimations()
    {
        RelativeLayout.LayoutParams _progressBarParams = (RelativeLayout .LayoutParams ) m_ProgressStarContainer.getLayoutParams();
        _progressBarParams.setMargins((m_PlaceHolderWidth * m_StarAwardedThisRank) - (m_ProgressStar.getWidth()) / 2, 0, 0, 0);
        m_ProgressStarContainer.setLayoutParams(_progressBarParams);

        for (int i = 0; i < m_StarsArray.length; i++)
        {
            // The same runnable is posted each time, and its own counter picks the star, so the
            // runs reveal stars 0, 1, 2 in order.
            m_Handler.postDelayed(m_AnimationRunnable, (i * 1000) + 500);
        }
    }

    private Runnable m_AnimationRunnable = new Runnable()
    {
        public int index = 0;

        @Override
        public void run()
        {
            playAnimation(index);
            index++;
        }
    };

    /**
     * Each reveal adds one star to the rank and to the total, grows the star and shine over 200
     * ms, then sets the next bar target and queues the bar runnable.
     */
    private void playAnimation(final int i_StarIndex)
    {
        m_StarAwardedThisRank++;

        m_ProgressStarText.setText(String.valueOf(++m_TotalStarAwarded));

        m_StarsArray[i_StarIndex].animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
        m_StarsFXArray[i_StarIndex].animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).withEndAction(new Runnable()
        {
            @Override
            public void run()
            {
                m_StarsFXArray[i_StarIndex].clearAnimation();
                // The shine spins only after it has finished growing.
                m_StarsFXArray[i_StarIndex].startAnimation(m_RotateAnimation);
            }
        }).start();

        // True when the rank was already full before this star: with thresholds 5 and 10 and 5
        // stars this rank, the count reaches 6 here, and 6 − 1 == 5 moves to the next rank.
        if (m_StarAwardedThisRank - 1 == m_NextCap - m_LastCap)
        {
            setupNextStep(m_StarAwardedThisRank);
        }

        // Skipped when the thresholds match, where the gap would divide by zero; 1 star into a gap
        // of 4 targets 25%.
        if (m_NextCap != m_LastCap)
        {
            m_NewProgress = (m_StarAwardedThisRank * 100) / (m_NextCap - m_LastCap);
        }

        // Skipped while paused or dismissed, when the handler has been dropped.
        if (m_Handler != null)
        {
            m_Handler.postDelayed(m_ProgressBarRunnable, ANIMATION_DELAY_COUNT);
        }
    }

    /**
     * Switches the bar to the next rank: records completion, signals the level-up, re-reads both
     * thresholds, and resets bar, marker and segments.
     */
    private void setupNextStep(int i_CurrentXP)
    {
        OnStarsCollected();
        ReaderManager.getInstance().OnLevelUp();

        m_CurrentXP = i_CurrentXP;
        m_LastCap = DSHContentHelper.getCurrentRank().getStarRequired();
        m_NextCap = DSHContentHelper.getNextRank().getStarRequired();

        m_LastProgress = 0;

        // The star that crossed the threshold counts as the first of the new rank.
        m_StarAwardedThisRank = 1;

        m_ProgressBar.setProgress(0);

        RelativeLayout.LayoutParams _progressBarParams = (RelativeLayout .LayoutParams ) m_ProgressStarContainer.getLayoutParams();
        _progressBarParams.setMargins(0, 0, 0, 0);
        m_ProgressStarContainer.setLayoutParams(_progressBarParams);
        // A zero gap would make zero segments, so the next threshold itself is used as the count.
        if (m_NextCap - m_LastCap == 0)
        {
            createSeparator(m_NextCap);
        }
        else
        {
            createSeparator(m_NextCap - m_LastCap);
        }
    }

    /**
     * Marks the book completed through the book controller on the first call for this instance
     * only; onCreate clears the flag.
     */
    private void OnStarsCollected()
    {
        if (m_alreadyGaveStars == false)
        {
            m_alreadyGaveStars = true;
            RefManager.getInstance().getBookController().SetBookCompleted(m_Book.getId());
        }
    }
}
