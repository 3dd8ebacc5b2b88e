/*
 * Shows the user's reading statistics screen: avatar artwork, a star progress bar toward the next
 * rank, read counts and a trophy grid. The view is built in onCreateView, themed, localized and
 * filled in onViewCreated, and brought up to date from the server in onStart. Server replies
 * arrive through notify() from ContentManager while the fragment is registered between onStart and
 * onStop. Three sync flags make sure unseen-achievement dialogs are queued only after
 * achievements, statistics and unseen achievements have all been answered. m_Handler drives the
 * progress-bar fill and the star marker that follows it in steps of 10 ms.
 */
package com.obsazo.dsh_64.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.adapters.TrophyAdapter;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.AudioManager;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.modals.AchievementDialog;
import com.obsazo.dsh_64.widgets.DSHGridLayoutManager;
import com.obsazo.dsh_64.widgets.OutlinedTextView;
import com.evtetec.Achievement;
import com.evtetec.Avatar;
import com.evtetec.AvatarData;
import com.evtetec.Statistic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Current rank fragment

public class MyStatsFragment extends Fragment implements ContentManager.NotificationListener,  View.OnClickListener, AchievementDialog.EventListener
{
	public final String TAG = getClass().getName();

	// Constants
	private final int FIXED_CELL_SIZE = 477;
	/**
	 * Measured in dp; createSeparator multiplies it by the screen density, so at density 2 each
	 * separator is 2 px wide.
	 */
	private final int SEPARATOR_WIDTH = 1;

    //UI
	private View m_rootView;
	private LinearLayout m_HeaderLayout;
	private LinearLayout m_DataContainerLayout;
	private LinearLayout m_SeparatorContainer;
    private ImageView m_AvatarBackground;
    private ImageView m_AvatarIcon;
    private ProgressBar m_ProgressBar;
    private RecyclerView m_TrophiesListView;
	private TextView m_MainLabel;
    private TextView m_CurrentRankTitleView, m_CurrentRankView;
    private TextView m_NextRankTitleView, m_NextRankView;
	private TextView m_BookTitle;
	private TextView m_DayTitle;
	private TextView m_PageTitle;
	private OutlinedTextView m_BooksReadView;
	private OutlinedTextView m_DaysReadView;
	private OutlinedTextView m_PagesReadView;
    private TextView m_TrophyTitleView;
	private RelativeLayout m_ProgressStarContainer;
    private TextView m_ProgressStarText;
	private ImageView m_AvatarLoading;
	private ImageView m_FXPlaceholder;
	private ImageView m_EditIv;
	private RelativeLayout m_EditContainer;

	// Members
	private TrophyAdapter m_Adapter;
	private DSHGridLayoutManager m_LayoutManager;
	private ArrayList<Achievement> m_List;
	/**
	 * Queue of dialogs still to show, filled by notification 503; displayNextAchievement takes
	 * from the front, and onAchievementDismiss calls it again for the next one.
	 */
	private ArrayList<Achievement> m_UnseenAchievements;
	private Handler m_Handler;
	private AnimationDrawable m_FXDrawableAnimation;
	/**
	 * Set by startLoading and by notification 808, and cleared once the FX has played, so the
	 * sparkle effect only follows an avatar change that had to be reloaded.
	 */
	private boolean m_hasToPlayFx;
	/**
	 * Holds a whole percentage, because refreshUI divides in int before storing;
	 * m_ProgressRunnable counts up to this value.
	 */
	private float m_PercentToReach;
	/**
	 * The three flags are set by notifications 501, 500 and 503 in any order; checkSyncDone acts
	 * only once all are true.
	 */
	private boolean m_syncStatsDone;
	private boolean m_syncAchievementDone;
	private boolean m_syncUnseenAchievementDone;
	private String m_CurrentFranchiseId;

	// Runnables
	private int m_RunnableCounter = 0;
	/**
	 * Number of stars between the current and next rank caps; createSeparator draws one cell per
	 * star, so 5 gives 5 cells and 4 separators.
	 */
	int  _nextStarCount;
	int  _starsGetThisRank;

    // Demo handler for the rank; bounces the progress bar back and forth. Not posted anywhere.
	private Runnable m_k2000Runnable = new Runnable()
	{
		// count moves 1 per tick; at 100 going forward it flips and steps to 99, at 0 going back
		// it flips and steps to 1, so it stays within 0 to 100.
		boolean forward = true;
		int count = 1;
		
		@Override
		public void run()
		{
			if(forward)
			{
				if(count < 100)
				{
					count++;
				}
				else
				{
					forward = false;
					count--;
				}
			}
			else
			{
				if(count > 0)
				{
					count--;
				}
				else
				{
					forward = true;
					count++;
				}
			}
			m_ProgressBar.setProgress(count);

			m_Handler.postDelayed(this, 10);
		}
	};

	private Runnable m_ProgressRunnable = new Runnable()
    {
	        @Override
	        public void run()
	        {
	            // Steps the bar up by one percent every 10 ms until the target is reached, then
	            // stops reposting; with a target of 50 this takes about 50 ticks.
	            if(m_RunnableCounter < m_PercentToReach)
	            {
	                m_RunnableCounter++;
	                m_ProgressBar.setProgress(m_RunnableCounter);
	                m_Handler.postDelayed(this, 10);
	            }
	        }
    	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The Handler binds to the thread calling onCreate, so every runnable posted on it runs on
		// the UI thread.
		m_Handler = new Handler();
		m_List = new ArrayList<>();
		m_hasToPlayFx = false;
		m_PercentToReach = 0.0f;

		m_syncAchievementDone = false;
		m_syncUnseenAchievementDone = false;
		m_syncStatsDone = false;

        m_CurrentFranchiseId = "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        //UI
		m_rootView = inflater.inflate(R.layout.pageview_mystats, container, false);

		m_HeaderLayout = (LinearLayout) m_rootView.findViewById(R.id.stats_header);
		m_DataContainerLayout = (LinearLayout) m_rootView.findViewById(R.id.stats_data_container);
		m_SeparatorContainer = (LinearLayout) m_rootView.findViewById(R.id.stats_separator_container);
		m_AvatarBackground = (ImageView) m_rootView.findViewById(R.id.stats_avatar_background);
		m_AvatarIcon = (ImageView) m_rootView.findViewById(R.id.stats_avatar_icon);
		m_AvatarLoading = (ImageView) m_rootView.findViewById(R.id.stats_loading_view);
		m_FXPlaceholder = (ImageView) m_rootView.findViewById(R.id.stats_avatar_fx_placeholder);
		m_ProgressBar = (ProgressBar) m_rootView.findViewById(R.id.stats_progressbar);
        m_TrophiesListView = (RecyclerView) m_rootView.findViewById(R.id.stats_trophies_list);
		m_MainLabel = (TextView) m_rootView.findViewById(R.id.stats_label);
        m_CurrentRankTitleView = (TextView) m_rootView.findViewById(R.id.stats_current_rank_title);
        m_CurrentRankView = (TextView) m_rootView.findViewById(R.id.stats_current_rank_value);
		m_NextRankTitleView = (TextView) m_rootView.findViewById(R.id.stats_next_rank_title);
		m_NextRankView = (TextView) m_rootView.findViewById(R.id.stats_next_rank_title_value);
		m_BookTitle = (TextView) m_rootView.findViewById(R.id.stats_book_title);
		m_DayTitle = (TextView) m_rootView.findViewById(R.id.stats_day_title);
		m_PageTitle = (TextView) m_rootView.findViewById(R.id.stats_page_title);
		m_BooksReadView = (OutlinedTextView) m_rootView.findViewById(R.id.stats_book_count);
		m_DaysReadView = (OutlinedTextView) m_rootView.findViewById(R.id.stats_day_count);
		m_PagesReadView = (OutlinedTextView) m_rootView.findViewById(R.id.stats_page_count);
        m_TrophyTitleView = (TextView) m_rootView.findViewById(R.id.stats_trophy_title);
		m_ProgressStarContainer = (RelativeLayout) m_rootView.findViewById(R.id.stats_star_layout);
        m_ProgressStarText = (TextView) m_rootView.findViewById(R.id.stats_star_text);
		m_EditContainer = (RelativeLayout) m_rootView.findViewById(R.id.stats_edit_container);
		m_EditIv = (ImageView) m_rootView.findViewById(R.id.stats_edit_iv);
		// onClick handles this icon by opening the avatar change modal.
		m_EditIv.setOnClickListener(this);

		m_FXPlaceholder.setBackgroundResource(R.drawable.char_sparkles);
		// Reads the AnimationDrawable back from the background that was just set, so playFX can
		// restart that same instance.
		m_FXDrawableAnimation = (AnimationDrawable) m_FXPlaceholder.getBackground();

        //Fonts: Set fonts on labels
        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_MainLabel, getContext());
        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_TrophyTitleView, getContext());
        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_CurrentRankTitleView, getContext());
        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_NextRankTitleView, getContext());
        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_BooksReadView, getContext());
        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_DaysReadView, getContext());
        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_PagesReadView, getContext());
        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_BookTitle, getContext());
		DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_DayTitle, getContext());
		DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_PageTitle, getContext());

        DSHStyleHelper.applyMatterhornSerifTo(m_CurrentRankView, getContext());
        DSHStyleHelper.applyMatterhornSerifTo(m_NextRankView, getContext());

        //Update UI: Render UI
        refreshUI();

		// Workaround for fetching the Layout after it renders once
		m_SeparatorContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// The container has width only after the first layout pass, and createSeparator
				// adds child views on every call. Removing the listener keeps later layout passes
				// from adding another set of cells.
				createSeparator(_nextStarCount);
				m_SeparatorContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);	// Removing Listener
			}
		});

		return m_rootView;
	}

    //Method: Update and recalculate UI Elements
    //====================================================================================================
	private void refreshUI()
	{
        //Refresh Stars: Calculate values for progress bar
        int _currentXP = RefManager.getInstance().getUserController().GetCurrentUserProfile().getStars();

        // Progress is measured inside the current rank band: stars earned since its cap, out of
        // the stars between this cap and the next.
        int _lastCap = DSHContentHelper.getCurrentRank().getStarRequired();
        int _nextCap = DSHContentHelper.getNextRank().getStarRequired();
        // Example: caps 100 and 200 with 150 stars give 50 earned of 100, so the bar gets 50. The
        // multiply and divide are int, so 7 of 30 gives 700 / 30 = 23.
        _starsGetThisRank = _currentXP - _lastCap;
        _nextStarCount = _nextCap - _lastCap;
        m_PercentToReach = (_starsGetThisRank * 100) / _nextStarCount;
        m_ProgressBar.setProgress((int) m_PercentToReach);

		// Passed via the main UI thread to update the number in the UI
		getActivity().runOnUiThread(new Runnable()
        {
				@Override
				public void run()
				{
					m_ProgressStarText.setText(String.valueOf(_currentXP));
				}
		});

		// Starts the star marker loop so it moves to match the progress just set.
		updateProgressBar();
	}

	//====================================================================================================
	// LIFECYCLE
	//====================================================================================================

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
        // Theme, text and stats come from locally held data; server-dependent updates wait for
        // onStart.
        applyTheme();
        localizeText();
        updateStats();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Registered before any request is sent, so the replies from syncContent and the avatar
		// download reach notify().
		ContentManager.addNotificationListener(this);

		retrieveAvatarData();

		if(!ContentManager.OFFLINE_MODE)
		{
			syncContent();
		}
		else
		{
			// Offline there is no way to reach the avatar change flow, so the edit button is
			// hidden.
			m_EditContainer.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Replays the fill from m_RunnableCounter toward m_PercentToReach; the first step
		// overwrites the value refreshUI set directly, so the bar visibly climbs.
		m_Handler.postDelayed(m_ProgressRunnable, 10);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The 500 ms delay lets the new orientation be laid out before the marker reads the bar's
        // width and left edge.
        m_Handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                updateProgressBar();
            }
        },500);
    }

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops the fill animation while paused; onResume posts it again.
		m_Handler.removeCallbacks(m_ProgressRunnable);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		ContentManager.removeNotificationListener(this);
		// Releases the adapter while stopped; a new one is built when the next achievements
		// notification (500) arrives.
		m_TrophiesListView.setAdapter(null);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
        m_rootView = null;
        m_Adapter = null;
        m_Handler = null;
        m_List = null;
        m_AvatarBackground.setImageDrawable(null);
        m_AvatarIcon.setImageDrawable(null);
        m_FXDrawableAnimation = null;
        m_FXPlaceholder.setBackgroundResource(0);
	}

	private void syncContent()
	{
        // Recomputes progress before the requests go out; the three calls below each answer later
        // through notify() with 500, 501 and 503.
        refreshUI();

        RefManager.getInstance().getAchievementController().SyncAchievementsWithServer();   //Sync unlocks
		RefManager.getInstance().getAchievementController().SyncStatisticsWithServer();    //Sync stats (ie: books read, page turned, etc)
		RefManager.getInstance().getAchievementController().GetUnseenAchievements();       //Check if there are any unseen achievements unlocked by the user
	}

	//====================================================================================================
	// AVATAR
	//====================================================================================================
	private boolean fetchAvatarData()
	{
		// Returns false only when the cached background bytes are missing or empty;
		// retrieveAvatarData then starts a download.
		boolean hasData = true;

		//Background: Fetch corresponding background images from file
		Avatar _avatar = DSHContentHelper.getCurrentAvatar();
		AvatarData _aData = RefManager.getInstance().getAvatarController().GetAvatarData(_avatar);

		byte [] _raw = _aData.getHeroBg();

		if(_raw != null && _raw.length > 0)
		{
			// Bitmaps are decoded on the calling thread, and only the view updates are posted to
			// the UI thread.
			final Bitmap _bitmapBg = BitmapFactory.decodeByteArray(_raw, 0, _raw.length);

			if(getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if(getResources() != null)
						{
							m_AvatarBackground.setImageDrawable(new BitmapDrawable(getResources(), _bitmapBg));
							m_AvatarBackground.invalidate();
						}
					}
				});

				// The hero image is read only after the background was found; when the activity is
				// gone, neither image is applied.
				_raw = _aData.getHero();
				final Bitmap _bitmapHero = BitmapFactory.decodeByteArray(_raw, 0, _raw.length);

				if(getActivity() != null)
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(getResources() != null)
							{
								m_AvatarIcon.setImageDrawable(new BitmapDrawable(getResources(), _bitmapHero));
								m_AvatarIcon.invalidate();

								// Hides the loading animation once the hero image is shown,
								// whether it came from the cache or from a download.
								stopLoading();

								// FX plays only when the shown avatar id changes and a reload was
								// flagged, so a repeat fetch of the same avatar stays silent.
								if(!m_CurrentFranchiseId.equals(_avatar.getId()))
								{
									m_CurrentFranchiseId = _avatar.getId();
									if(m_hasToPlayFx)
									{
										playFX();
										m_hasToPlayFx = false;
									}
								}
							}
						}
					});
				}
			}
		}
		else
		{
			hasData = false;
		}

		return hasData;
	}

	private void retrieveAvatarData()
	{
		if(!fetchAvatarData())
		{
			// Shows the spinner and flags FX; when the download completes, notification 601 calls
			// fetchAvatarData again to apply the images.
			startLoading();
			Avatar _avatar = DSHContentHelper.getCurrentAvatar();
			String _heroUrl = DSHContentHelper.getHeroPathForAvatar(_avatar);
			String _heroBgUrl = DSHContentHelper.getBackgroundPathForAvatar(_avatar);
			RefManager.getInstance().getAvatarController().DownloadAvatarData(_avatar, _heroUrl, _heroBgUrl);
		}
	}

	//====================================================================================================
	// UI / DATA
	//====================================================================================================
	private void localizeText()
	{
        m_MainLabel.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.STATS_TITLE));
        m_TrophyTitleView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.STATS_TITLE_TROPHIES));
        m_CurrentRankTitleView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.STATS_RANK_YOUR));

        //Dynamic string: Replace placeholder with number
		int _nextValue = DSHContentHelper.getNextRank().getStarRequired() - DSHContentHelper.getCurrentUserProfile().getStars();
		String _nextMessage = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.STATS_RANK_NEXT);
        // Only the first "%d" in the localized string is replaced with the count.
        _nextMessage = _nextMessage.replaceFirst("%d",String.valueOf(_nextValue));
        m_NextRankTitleView.setText(_nextMessage);

        m_BookTitle.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.STATS_BOOKS_READ));
        m_DayTitle.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.STATS_DAYS_READ));
        m_PageTitle.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.STATS_PAGES_READ));

        m_CurrentRankView.setText(DSHContentHelper.getCurrentRank().getName());
        m_NextRankView.setText(DSHContentHelper.getNextRank().getName());
	}

	private void updateStats()
	{
        Statistic _stats = RefManager.getInstance().getAchievementController().GetStatistics();
		// With no statistics available yet, the counters show 0 until notification 501 refreshes
		// them.
		if(_stats != null)
		{
			m_BooksReadView.setText(String.valueOf(_stats.getNbrBookRead()));
			m_DaysReadView.setText(String.valueOf(_stats.getNbrDayBookRead()));
			m_PagesReadView.setText(String.valueOf(_stats.getNbrPageTurned()));
		}
		else
		{
			m_BooksReadView.setText("0");
			m_DaysReadView.setText("0");
			m_PagesReadView.setText("0");
		}
	}

	private void updateProgressBar()
	{

        // This updater handles the dynamic display of the stars number

        //Initiate star progression

            Runnable starProgression = new Runnable()
        {
            @Override
            public void run()
            {
                //Define the starting margin
                RelativeLayout.LayoutParams _progressBarParams = (RelativeLayout.LayoutParams)m_ProgressStarContainer.getLayoutParams();

                // The previous margin is kept to detect when the marker has stopped moving.
                int oldMarginLeft = _progressBarParams.leftMargin;

                //Define new Margin, offset by 65 pixels
                _progressBarParams.setMargins(
                        ((int) ((m_ProgressBar.getProgress() / 100.0f) * m_ProgressBar.getWidth()) - 65) + m_ProgressBar.getLeft(),
                        0,
                        0,
                        0
                );

                //Apply the new margin
                m_ProgressStarContainer.setLayoutParams(_progressBarParams);

                // Keeps following while the fill animation still moves the bar; once a 10 ms tick
                // yields the same margin, the loop ends.
                if (oldMarginLeft != _progressBarParams.leftMargin)
                {
                    m_Handler.postDelayed(this, 10);
                }
            }
        };
        m_Handler.postDelayed(starProgression,10);

	}

	private void applyTheme()
	{
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so the
        // primary color must be in a format it accepts.
        m_HeaderLayout.setBackgroundColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
        m_DataContainerLayout.setBackgroundColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
        m_BooksReadView.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
        m_DaysReadView.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
        m_PagesReadView.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
        m_TrophyTitleView.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
	}

	private void createTrophyList(List<Achievement> i_List)
	{
		m_Adapter = new TrophyAdapter(i_List);
		// The trophy item size dimension is passed to DSHGridLayoutManager; it is converted to int
		// pixels with getDimension.
		m_LayoutManager = new DSHGridLayoutManager(getContext(), (int)getResources().getDimension(R.dimen.item_size_trophy));
		m_LayoutManager.setOrientation(DSHGridLayoutManager.VERTICAL);

		// The adapter may be built on the thread delivering the notification, but attaching it to
		// the RecyclerView is posted to the UI thread.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
		        m_TrophiesListView.setAdapter(m_Adapter);
		        m_TrophiesListView.setLayoutManager(m_LayoutManager);
			}
		});

		DSHStyleHelper.playFadeIn(getActivity(), m_TrophiesListView);
	}

	private void checkSyncDone()
	{
		// Proceeds only after all three replies of the current round; the flags are cleared first
		// so the next syncContent round waits again.
		if(m_syncStatsDone && m_syncAchievementDone && m_syncUnseenAchievementDone)
		{
			m_syncStatsDone = false;
			m_syncAchievementDone = false;
			m_syncUnseenAchievementDone = false;
			displayNextAchievement();
		}
	}

	private void displayNextAchievement()
	{
		// Shows one dialog at a time and drops it from the queue; onAchievementDismiss calls this
		// again, so dialogs follow each other until the list is empty.
		if(m_UnseenAchievements.size() > 0)
		{
			Achievement _achievement = m_UnseenAchievements.get(0);
			AchievementDialog _dialog = AchievementDialog.newInstance(_achievement, this);
			_dialog.show(RefManager.getInstance().getCurrentActivity().getSupportFragmentManager(), "ACHIEVEMENT");
			m_UnseenAchievements.remove(_achievement);
		}
	}

	//====================================================================================================
	// FX
	//====================================================================================================
	private void playFX()
	{
		m_FXPlaceholder.setVisibility(View.VISIBLE);
		// Stopping first makes start replay from the first frame, since start on a running
		// AnimationDrawable does nothing.
		m_FXDrawableAnimation.stop();
		m_FXDrawableAnimation.start();

		AudioManager.getInstance().playSFX(getContext(), R.raw.sfx_dsc_ui_avatarchange);
	}

	private void startLoading()
	{
		m_hasToPlayFx = true;
		m_AvatarLoading.setVisibility(View.VISIBLE);
		AnimationDrawable _frameAnimation = (AnimationDrawable) m_AvatarLoading.getBackground();
		_frameAnimation.start();
	}

	private void stopLoading()
	{
		m_AvatarLoading.setVisibility(View.INVISIBLE);
	}

	//====================================================================================================
	// HELPER
	//====================================================================================================

	private void createSeparator(int i_StepCount)
	{
		double _density = getActivity().getResources().getDisplayMetrics().density;

		// The width is converted to dp and split evenly per step, then scaled back, so rounding
		// happens in dp. For example, 1000 px at density 2 is 500 dp; 5 steps give 100 dp, which
		// is 200 px per cell.
		int _placeHolderWidth = (int) (m_SeparatorContainer.getWidth() / _density);

		_placeHolderWidth /= i_StepCount;

		View _placeHolderView;
		View _separatorView;

		LinearLayout.LayoutParams _layoutParamsPlaceholder = new LinearLayout.LayoutParams((int) (_placeHolderWidth * _density), ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams _layoutParamsSeparator = new LinearLayout.LayoutParams((int) (SEPARATOR_WIDTH * _density), ViewGroup.LayoutParams.MATCH_PARENT);

		for(int i = 0; i < i_StepCount; i++)
		{
			_placeHolderView = new View(getContext());
			_placeHolderView.setLayoutParams(_layoutParamsPlaceholder);
			m_SeparatorContainer.addView(_placeHolderView);

			// A separator goes between cells, never after the last one, so n steps add n cells and
			// n - 1 separators.
			if(i < i_StepCount - 1)
			{
				_separatorView = new View(getContext());
				// An alpha of 25 out of 255 gives a faint black line.
				_separatorView.setBackgroundColor(Color.argb(25, 0, 0, 0));
				_separatorView.setLayoutParams(_layoutParamsSeparator);
				m_SeparatorContainer.addView(_separatorView);
			}
		}
	}

	//====================================================================================================
	// NOTIFICATIONS
	//====================================================================================================
	@Override
	public void notify(int i_NotificationType, HashMap<String, Object> i_Data)
	{
		switch(i_NotificationType)
		{
			// The list replaces the current one and the trophy grid is rebuilt. The done flag is
			// set even without data, so a reply without data still lets the achievement queue
			// proceed.
			case 500: // achievements synced
				if(i_Data != null)
				{
					m_List = (ArrayList<Achievement>)i_Data.get("achievements");
					createTrophyList(m_List);
				}
				m_syncAchievementDone = true;
				checkSyncDone();
				break;

			case 501: // statistics synced
				// Statistics come back through the notification, so the counters are updated on
				// the UI thread.
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						updateStats();
					}
				});
				m_syncStatsDone = true;
				checkSyncDone();
				break;

			case 503: // unseen achievements received
				// Stores the queue that displayNextAchievement consumes once all three syncs are
				// done.
				m_UnseenAchievements = (ArrayList<Achievement>) i_Data.get("achievements");
				m_syncUnseenAchievementDone = true;
				checkSyncDone();
				break;

			case 601: // avatar data loaded
				if(i_Data != null)
				{
					Avatar _avatar = (Avatar)i_Data.get("avatar");
					// Downloads may finish for an avatar that is no longer selected; only the
					// current avatar's data is applied.
					if(DSHContentHelper.getCurrentAvatar().getId().equals(_avatar.getId()))
					{
						fetchAvatarData();
					}
				}
				break;

			case 803:
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
					        // The adapter exists only after a 500 notification has built it, and
					        // onDestroy clears it again.
					        if(m_Adapter != null)
					        {
						         m_Adapter.notifyDataSetChanged();
					        }
					}
				});
				break;

			case 808: // content changed: reset avatar and reload everything
				// Repeats the onViewCreated and onStart work for the new content; the images are
				// cleared first so the old avatar is not shown while the new one loads, and FX is
				// flagged to play when it arrives.
				m_hasToPlayFx = true;
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						m_AvatarBackground.setImageResource(0);
						m_AvatarIcon.setImageResource(0);
					}
				});

				applyTheme();
				localizeText();
				updateStats();

				retrieveAvatarData();

				if(!ContentManager.OFFLINE_MODE)
				{
					syncContent();
				}
				else
				{
					m_EditContainer.setVisibility(View.INVISIBLE);
				}

				break;
			case 809:
				// The grid fades out, and the achievements reply (500) rebuilds it with a fade in.
				DSHStyleHelper.playFadeOut(getActivity(), m_TrophiesListView);
				RefManager.getInstance().getAchievementController().SyncAchievementsWithServer();
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		// Every click vibrates; only the edit icon has an action.
		VibrationManager.vibrate();
		switch(v.getId())
		{
			case R.id.stats_edit_iv:
				ModalManager.getInstance().show(ModalManager.MODAL_TYPE.CHANGE_AVATAR, null);
				break;
		}
	}

	@Override
	public void onAchievementDismiss()
	{
		// Chains the next queued achievement dialog after the current one closes.
		displayNextAchievement();
	}
}
