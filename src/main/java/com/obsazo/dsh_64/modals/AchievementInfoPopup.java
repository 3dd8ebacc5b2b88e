package com.obsazo.dsh_64.modals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.evtetec.Achievement;
import com.evtetec.AchievementStep;

/**
 * Popup showing an achievement's name, description and summed step progress as a count and a bar.
 * Any touch dismisses it.
 */
public class AchievementInfoPopup extends PopupWindow
{
	private View m_rootView;

	private Achievement m_Achievement;
	private TextView m_AchievementName;
	private TextView m_AchievementProgression;
	private TextView m_AchievementDescription;
	private LinearLayout m_AchievementProgressBar;
	private ImageView m_AchievementProgressImage;

	public AchievementInfoPopup(Context i_Context, Achievement i_Achievement)
	{
		super(i_Context);
		m_Achievement = i_Achievement;
		// Inflate the content of the popup using the xml layout we created
		m_rootView = LayoutInflater.from(i_Context).inflate(R.layout.popup_achievement_info, null);
		// Fetch view objects
		setContentView(m_rootView);
		m_AchievementName = m_rootView.findViewById(R.id.popup_ach_name);
		m_AchievementDescription = m_rootView.findViewById(R.id.popup_ach_desc);
		m_AchievementProgression = m_rootView.findViewById(R.id.popup_ach_progression);
		m_AchievementProgressBar = m_rootView.findViewById(R.id.popup_ach_pb_progress);
		m_AchievementProgressImage = m_rootView.findViewById(R.id.popup_ach_pb_progress_image);

		// Set content width and height
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Closes the popup window when touch outside of it - when looses focus
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
		setFocusable(true);
		// Dismisses the popup on any touch
		setTouchInterceptor(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				dismiss();
				return true;
			}
		});

		// Progress sums the current values and goals across all steps. For example, steps 2/5 and
		// 1/3 give 3/8.
		int countCompleted = 0;
		int countTotal = 0;

		for(AchievementStep _step : m_Achievement.getUserProfileAchievementSteps())
		{
			countCompleted += _step.getCurrentGoalValue();
			countTotal += _step.getGoal();
		}
		// Checks for a zero total to avoid division by zero. getWidth() is read before the view
		// has been laid out, so the bar width is set again once the image has been laid out. The width
		// is multiplied before dividing to keep integer precision, so 200 * 3 / 8 = 75.
		int progressWidth = countTotal != 0 ? m_AchievementProgressImage.getWidth() * countCompleted / countTotal : 0;
		m_AchievementName.setText(m_Achievement.getName());
		m_AchievementDescription.setText(m_Achievement.getAchievementDescription());
		m_AchievementProgression.setText(String.valueOf(countCompleted) + "/" + countTotal);

		ViewGroup.LayoutParams _AchievementProgressBarParams = m_AchievementProgressBar.getLayoutParams();
		_AchievementProgressBarParams.width = progressWidth;
		m_AchievementProgressBar.setLayoutParams(_AchievementProgressBarParams);

		final int completedValue = countCompleted;
		final int totalValue = countTotal;
		m_AchievementProgressImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				int laidOutWidth = totalValue != 0 ? (right - left) * completedValue / totalValue : 0;
				ViewGroup.LayoutParams _params = m_AchievementProgressBar.getLayoutParams();
				if(_params.width != laidOutWidth)
				{
					_params.width = laidOutWidth;
					m_AchievementProgressBar.setLayoutParams(_params);
				}
			}
		});

		m_AchievementProgression.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));

		DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_AchievementName, m_AchievementName.getContext());
		DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_AchievementProgression, m_AchievementProgression.getContext());
		DSHStyleHelper.applyMatterhornTo(m_AchievementDescription, m_AchievementDescription.getContext());
	}

	/**
	 * The x and y values are offsets from the anchor's bottom-left corner, as used by
	 * showAsDropDown.
	 */
	public void show(View anchor, int x, int y)
	{
		showAsDropDown(anchor, x, y);
	}

}
