/*
 * Shows a full-screen dialog announcing one unlocked achievement, with its name, its description,
 * a rotating shine and a trophy image. The achievement travels through the arguments bundle from
 * newInstance to onCreate, and each later callback reads it from m_Achievement. The trophy comes
 * from the controller's cache in onResume, or is downloaded and then delivered through notify.
 * Each resume schedules an automatic fade-out and dismiss after 8 seconds, and onPause or
 * onDismiss cancels it. m_Handler is created in onViewCreated and set to null in onDismiss, and
 * the close runnable checks it.
 */
package com.obsazo.dsh_64.modals;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.obsazo.dsh_64.managers.AudioManager;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ReaderManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.util.Callbacks;
import com.obsazo.dsh_64.util.SafeHandler;
import com.evtetec.Achievement;

import java.io.Serializable;
import java.util.HashMap;

public class AchievementDialog extends DialogFragment implements View.OnClickListener, ContentManager.NotificationListener
{
	public final String TAG = this.getClass().getName();

	private Animation m_RotateAnimation;

	private Achievement m_Achievement;
	private View m_View;
	private TextView m_Title;
	private TextView m_SubTitle;
	private TextView m_RankName;
	private TextView m_RankDescription;
	private ImageView m_ShineView;
	private ImageView m_TrophyView;
	private Button m_Button;
	/**
	 * Set only by newInstance, so an instance created any other way has a null listener and
	 * onDestroyView skips the callback.
	 */
	private EventListener m_Listener;
	/**
	 * Set to true in onCreate and cleared on the first resume, so pausing and resuming the same
	 * instance does not replay the sound.
	 */
	private boolean m_hasToPlaySFX;

	//A constant used by the factory method when putting the achievement into arguments
	public static final String KEY_ACHIEVEMENT = "achievement";

	public static AchievementDialog newInstance(Achievement i_Achievement, EventListener i_Listener)
	{
		AchievementDialog _achievementDialog = new AchievementDialog();
		final Bundle _bundle = new Bundle();
		_bundle.putSerializable(KEY_ACHIEVEMENT, i_Achievement);
		// The listener is held in a field rather than the arguments bundle, so it is never serialized.
		_achievementDialog.m_Listener = i_Listener;
		_achievementDialog.setArguments(_bundle);
		return _achievementDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Throws if the fragment was not built through newInstance, because getArguments() is then
		// null.
		m_Achievement = (Achievement) getArguments().getSerializable(KEY_ACHIEVEMENT);
		m_hasToPlaySFX = true;
		setStyle(STYLE_NO_TITLE, R.style.DSHTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
	{
		// Chooses the layout from the shared static orientation in ContentManager rather than from
		// this fragment's configuration.
		if(ContentManager.CURRENT_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE)
			m_View = inflater.inflate(R.layout.modal_achievement_landscape, container, false);
		else
			m_View = inflater.inflate(R.layout.modal_achievement, container, false);
		ReaderManager.getInstance().hideSystemUI(m_View);
		m_Title = m_View.findViewById(R.id.modal_ach_title);

		m_SubTitle = m_View.findViewById(R.id.modal_ach_sub_title);
		m_RankName = m_View.findViewById(R.id.modal_ach_rank_title);
		m_RankDescription = m_View.findViewById(R.id.modal_ach_describe);
		m_ShineView = m_View.findViewById(R.id.modal_ach_shine);
		m_TrophyView = m_View.findViewById(R.id.modal_ach_trophy);
		m_Button = m_View.findViewById(R.id.modal_ach_button);
		m_Button.setOnClickListener(this);

		DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_Title, getContext());
		DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_RankName, getContext());
		DSHStyleHelper.applyMatterhornSerifTo(m_SubTitle, getContext());
		DSHStyleHelper.applyMatterhornTo(m_RankDescription, getContext());

		return m_View;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		m_Title.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.ACHIEVEMENT_WELL_DONE));
		m_SubTitle.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.ACHIEVEMENT_UNLOCK));

		m_RankName.setText(m_Achievement.getName());
		m_RankDescription.setText(m_Achievement.getAchievementDescription());
		m_Button.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.ACHIEVEMENT_CLOSE));

		// Runs once per view creation, so the achievement is recorded as seen even if the user
		// closes the dialog at once.
		RefManager.getInstance().getAchievementController().MarkAchievementSeen(m_Achievement);

		// Created here and not in onCreate; onPause checks it for null before removing callbacks.
		m_Handler = new SafeHandler();

		m_RotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_around_center_point);
		// The view-property animator is used only for its start action, which begins the looping
		// rotation when the animator starts.
		m_ShineView.animate().withStartAction(new Runnable()
		{
			@Override
			public void run()
			{
				m_ShineView.clearAnimation();
				m_ShineView.startAnimation(m_RotateAnimation);
			}
		}).start();

		ReaderManager.getInstance().hideSystemUI(getView());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registered on each resume and removed in onPause, so download notifications reach only a
		// visible dialog.
		ContentManager.addNotificationListener(this);

		byte[] _rawData = RefManager.getInstance().getAchievementController().GetAchievementTrophy(m_Achievement);

		// No cached bytes starts a download; the bytes later come back through notify with the
		// matching achievement id.
		if(_rawData == null)
		{
			final String _url = DSHContentHelper.getTrophyPathForAchievementId(m_Achievement.getAchievementId());
			RefManager.getInstance().getAchievementController().DownloadAchievementTrophy(m_Achievement, _url);
		}
		else
			m_TrophyView.setImageBitmap(BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length));
		if(m_hasToPlaySFX)
		{
			m_hasToPlaySFX = false;
			AudioManager.getInstance().playSFX(getContext(), R.raw.sfx_dsc_bk_fireworks_alt);
		}
		ReaderManager.getInstance().hideSystemUI(getView());
		m_ShineView.clearAnimation();
		m_ShineView.startAnimation(m_RotateAnimation);

		// Each resume posts a new 8000 ms timer; onPause removes it, so time spent paused does not
		// count toward auto-close.
		m_Handler.postDelayed(m_CloseDialogRunnable, 8000);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		ReaderManager.getInstance().releaseAchievements();
		ContentManager.removeNotificationListener(this);
		m_ShineView.clearAnimation();
		if(m_Handler != null)
			this.m_Handler.removeCallbacks(m_CloseDialogRunnable);
	}

	@Override
	public void notify(int i_NotificationType, HashMap<String, Object> i_Data)
	{
		switch(i_NotificationType)
		{
			// Trophy image data is available
			case 502:
				final Achievement _achievement = (Achievement) i_Data.get("achievement");

				// Other achievements' downloads can arrive here too, so only the one whose id
				// matches this dialog updates the image.
				if(_achievement.getAchievementId().equals(m_Achievement.getAchievementId()))
				{
					final byte[] _rawData = (byte[]) i_Data.get("data");
					if(_rawData != null)
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								m_TrophyView.setImageBitmap(BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length));
							}
						});
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		VibrationManager.vibrate();
		switch(v.getId())
		{
			case R.id.modal_ach_button:
				this.dismiss();
				break;
		}
	}

	/**
	 * Fades the view out and dismisses from the fade-out callback instead of dismissing at once.
	 */
	private Runnable m_CloseDialogRunnable = new Runnable()
	{
		// Makes the fade-out run at most once per dialog instance, even if a later resume posts
		// the runnable again.
		boolean done = false;

		@Override
		public void run()
		{
			// A null handler means onDismiss has already run, so a pending run does nothing.
			if(m_Handler != null && !done)
			{
				done = true;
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

	/**
	 * Set to null in onDismiss; the close runnable relies on this null to skip work after
	 * dismissal.
	 */
	private SafeHandler m_Handler;

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		ContentManager.removeNotificationListener(this);
		m_ShineView.clearAnimation();
		// Resets the activity to the unspecified orientation, but only while the fragment is still
		// attached.
		if(getActivity() != null)
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		m_Handler.removeCallbacks(m_CloseDialogRunnable);
		m_Handler = null;
	}

	@Override
	public void onDestroyView()
	{
		// The listener is called before super.onDestroyView, while this fragment's views still
		// exist.
		if(m_Listener != null)
			this.m_Listener.onAchievementDismiss();
		super.onDestroyView();
	}

	/**
	 * Extends Serializable, although newInstance keeps the listener in a field and never puts it
	 * in the bundle.
	 */
	public interface EventListener extends Serializable
	{
		void onAchievementDismiss();
	}

	public void OnTrophyImageDownloaded(final Bitmap bmpTrophy)
	{
		// Lets a caller outside notify supply a ready-made bitmap, which is set on the UI thread.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_TrophyView.setImageBitmap(bmpTrophy);
			}
		});
	}
}
