/*
 * Shows a list of achievements as trophy tiles and opens a detail popover when a tile is tapped.
 * onBindViewHolder resets each recycled tile to a placeholder and starts a TrophyLoader for its
 * image. It dims unfinished trophies and sizes the title through getTitleTextSize. The click
 * listener rebuilds the popover from the achievement's steps and places it on the left or right,
 * depending on which half of the window the tile's centre falls in. Only one popover is tracked at
 * a time, in m_PopoverView, which is shared by every row; a new tap and onDetachedFromRecyclerView
 * both dismiss it.
 */
package com.obsazo.dsh_64.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.modals.PopoverView;
import com.obsazo.dsh_64.util.TrophyLoader;
import com.evtetec.Achievement;
import com.evtetec.AchievementStep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TrophyAdapter extends RecyclerView.Adapter<TrophyAdapter.ViewHolder> implements Serializable
{
    /*attributes*/

    private final String TAG = getClass().getName();
    private final int POPUP_LIMIT_OFFSET = 100;
    private final int POPUP_HORIZONTAL_OFFSET = -75;

    /**
     * Stored as given, not copied; getItemCount and binding read it directly, so the caller must
     * notify the adapter after changing it.
     */
    private List<Achievement> m_TrophyList;
    /**
     * Gets one entry per bind, so rebinding a recycled holder adds another loader rather than
     * replacing the earlier one.
     */
    private List<TrophyLoader> m_LoaderList;
    /**
     * The single popover currently on screen, whichever row opened it; null until the first tap
     * and again after a tap dismisses it.
     */
    private PopoverView m_PopoverView;
    /**
     * Layout of the most recently built popover, replaced on every tap.
     */
    private LinearLayout m_ContainerView;

    public TrophyAdapter(List<Achievement> i_Trophies)
    {
        m_TrophyList = i_Trophies;
        m_LoaderList = new ArrayList<>();
    }

    @Override
    public TrophyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        //allocate layout
        Context context = parent.getContext();
        // attachToRoot is false because RecyclerView attaches the item itself; passing the parent
        // still gives the view the right layout params.
        View contactView = LayoutInflater.from(context).inflate(R.layout.item_trophy, parent, false);
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final TrophyAdapter.ViewHolder viewHolder, int position)
    {
        //recuperate current achievement and display its content
        final Achievement _currentAchievement = m_TrophyList.get(position);
        // Holders are recycled, so the placeholder must be set before the async load; otherwise
        // the previous row's image would show until the new one arrives.
        viewHolder.iv_thumbnail.setImageResource(R.drawable.placeholder_trophy);
        TrophyLoader _asyncLoader = new TrophyLoader(viewHolder.iv_thumbnail, _currentAchievement);
        m_LoaderList.add(_asyncLoader);
        _asyncLoader.execute();

        // Completed trophies are drawn fully opaque and the rest at half opacity, and the alpha is
        // set on every bind so a recycled holder doesn't keep the old value.
        if(_currentAchievement.getCompleted())
            viewHolder.iv_thumbnail.setAlpha(1.0f);
        else viewHolder.iv_thumbnail.setAlpha(0.5f);
        viewHolder.tw_achievement_title.setText(_currentAchievement.getName());
        // The size comes from the longest word and the total length of the title, so long names
        // shrink instead of overflowing the tile.
        viewHolder.tw_achievement_title.setTextSize(getTitleTextSize(_currentAchievement.getName()));

        // The listener is replaced on every bind and captures this row's achievement, which is why
        // the local is final.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //standard feedback
                VibrationManager.vibrate();
                //a popup may be already in, dismiss it immediately
                if(m_PopoverView != null)
                {
                    // Clearing the field before rebuilding means at most one popover is
                    // referenced, even when a different tile is tapped.
                    m_PopoverView.dissmissPopover(false);
                    m_PopoverView = null;
                }


                //recupeare popup layout
                m_ContainerView = (LinearLayout) View.inflate(viewHolder.itemView.getContext(), R.layout.popup_achievement_info, null);
                //edit all layout content

                TextView _tw_ach_name = (TextView)m_ContainerView.findViewById(R.id.popup_ach_name);
                TextView _tw_ach_desc = (TextView)m_ContainerView.findViewById(R.id.popup_ach_desc);
                TextView _tw_ach_progression = (TextView)m_ContainerView.findViewById(R.id.popup_ach_progression);
                LinearLayout _pb_progress = (LinearLayout) m_ContainerView.findViewById(R.id.popup_ach_pb_progress);

                // Sums the current value and the goal over all steps, e.g. steps at 2 of 5 and 3
                // of 3 give 5 and 8.
                int _progression = 0;
                int _max = 0;
                for(AchievementStep _step : _currentAchievement.getUserProfileAchievementSteps())
                {
                    _progression += _step.getCurrentGoalValue();
                    // If there are no steps, or all goals are zero, _max stays 0 and the bar width
                    // below is 0.
                    _max += _step.getGoal();
                }

                //recuperate trophy progress bar as reference
                Drawable _progressTrophy = ContextCompat.getDrawable(RefManager.getInstance().getCurrentActivity(),R.drawable.trophy_progress_bar);
                //scale progress width (reference width plus 8) to the completed ratio
                int _resizValue = _max > 0 ? ((_progressTrophy.getIntrinsicWidth() + 8) * _progression)/ _max : 0;

                // Fills the name, the description and the "progression/max" text, e.g. "5/8", or
                // "0/0" when there are no steps.
                _tw_ach_name.setText(_currentAchievement.getName());

                _tw_ach_desc.setText(_currentAchievement.getAchievementDescription());
                _tw_ach_progression.setText(String.valueOf(_progression) + "/"  +String.valueOf(_max));

                // Applies the width computed above in pixels, e.g. an intrinsic width of 200 gives
                // (200 + 8) * 5 / 8 = 130; multiplying before the integer division keeps small
                // ratios from rounding to zero.
                ViewGroup.LayoutParams _progression_params = _pb_progress.getLayoutParams();
                _progression_params.width = _resizValue;
                _pb_progress.setLayoutParams(_progression_params);
                // Color.parseColor throws IllegalArgumentException if the helper's colour string
                // is not a recognised colour format.
                _tw_ach_progression.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));

                //taking care of fonts
                DSHStyleHelper.applyMatterhornSerifSemiBoldTo(_tw_ach_name, _tw_ach_name.getContext());
                // Fonts are set on each popover build because the popover layout is inflated fresh
                // on every tap.
                DSHStyleHelper.applyMatterhornSerifSemiBoldTo(_tw_ach_progression, _tw_ach_progression.getContext());
                DSHStyleHelper.applyMatterhornTo(_tw_ach_desc, _tw_ach_desc.getContext());

                //Create popup with the filled content
                m_PopoverView = new PopoverView(viewHolder.itemView.getContext(), m_ContainerView);

                //take into acount horizontal space
                ViewGroup topView = (ViewGroup) RefManager.getInstance().getCurrentActivity().getWindow().getDecorView();
                // The tile's horizontal centre, taken from getLeft in the coordinates of its
                // parent, is compared with half the decor view's width.
                int _xCenterItemViewPosition = viewHolder.itemView.getLeft() + (viewHolder.itemView.getWidth() / 2);
                int _positionPopupShow = 0;
                //align popup with the half of the screen the item is on, with a side margin
                if(_xCenterItemViewPosition < topView.getWidth() / 2)
                {
                    // Tiles in the left half open leftward, with the tile's left edge, clamped at
                    // 0, as the third margin value; e.g. on a 1080-wide window a tile spanning
                    // 200–400 has centre 300 < 540, so the margin is 200.
                    _positionPopupShow = Gravity.LEFT;
                    m_PopoverView.setPopoverMargin(0, 0, Math.max(0, viewHolder.itemView.getLeft()), 0);
                }
                else
                {
                    _positionPopupShow = Gravity.RIGHT;
                    // Tiles in the right half use the gap from the tile's right edge to the
                    // window's right edge, e.g. 1080 − 1000 = 80, clamped at 0, as the fourth
                    // margin value.
                    m_PopoverView.setPopoverMargin(0, 0, 0, Math.max(0, topView.getWidth() - viewHolder.itemView.getRight()));
                }
                //display popup in the decor view



                m_PopoverView.showPopoverFromRectInViewGroup((ViewGroup) RefManager.getInstance().getCurrentActivity().getWindow().getDecorView(),
                        PopoverView.getFrameForView(viewHolder.iv_thumbnail),3, true, _positionPopupShow);

            }
        });
    }

    /**
     * Counts the shared achievement list directly, so it matches whatever the caller last put in
     * it.
     */
    @Override
    public int getItemCount()
    {
        //return list size
        return m_TrophyList.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        //a popup may be already in, dismiss it immediately
        if(m_PopoverView != null)
        {
            // Here the popover is dismissed with true; the field keeps its reference, so a later
            // tap dismisses it again before replacing it.
            m_PopoverView.dissmissPopover(true);
        }
    }

    /**
     * Picks a title text size, passed to setTextSize and so in sp, from the longest word and the
     * title length; each band has a smaller value for phones and a larger one for big tablets.
     * Example: "Super-Reader" splits into words of 5 and 6 letters, has 12 characters and hits no
     * band, so it gets 15, or 17 on a big tablet. A 40-character title whose longest word has 8
     * letters first matches "length > 37", giving 9 or 14.
     */
    private int getTitleTextSize(String i_Title)
    {
        // Every branch below assigns _limit, so this starting value is never the one returned.
        int _limit = 10;
        // get length of longest word
        int _maxwordLength = 0;
        int _wordlength;
        // for word in achievement title
        String[] _words = i_Title.replaceAll("-", " ").replaceAll("'", " ").split(" ");

        for(int i = 0; i < _words.length; i++)
        {
            // if longer word is found, update longest word length
            String _word = _words[i];
            _wordlength = _word.length();
            if(_wordlength > _maxwordLength)
            {
                _maxwordLength = _wordlength;
            }
        }

        // adapt returned value in function of longest word length
        // number of characters in longest word define the limit
        if(_maxwordLength > 24)
        {
            // Every branch reads the isBigTablet resource through the current activity, so one
            // must be registered with RefManager when titles are bound.
            if(!RefManager.getInstance().getCurrentActivity().getResources().getBoolean(R.bool.isBigTablet))
            {
                _limit = 6;
            }
            else
            {
                _limit = 10;
            }
        }
        else if( _maxwordLength > 23)
        {
            if(!RefManager.getInstance().getCurrentActivity().getResources().getBoolean(R.bool.isBigTablet))
            {
                _limit = 7;
            }
            else
            {
                _limit = 11;
            }
        }
        else if( _maxwordLength > 22 || i_Title.length() > 52)
        {
            if(!RefManager.getInstance().getCurrentActivity().getResources().getBoolean(R.bool.isBigTablet))
            {
                _limit = 7;
            }
            else
            {
                _limit = 12;
            }
        }
        else if( _maxwordLength > 20 || i_Title.length() > 45)
        {
            if(!RefManager.getInstance().getCurrentActivity().getResources().getBoolean(R.bool.isBigTablet))
            {
                _limit = 8;
            }
            else
            {
                _limit = 13;
            }
        }
        else if( _maxwordLength > 18 || i_Title.length() > 37)
        {
            if(!RefManager.getInstance().getCurrentActivity().getResources().getBoolean(R.bool.isBigTablet))
            {
                _limit = 9;
            }
            else
            {
                _limit = 14;
            }
        }
        else if( _maxwordLength > 16 || i_Title.length() > 30)
        {
            if(!RefManager.getInstance().getCurrentActivity().getResources().getBoolean(R.bool.isBigTablet))
            {
                _limit = 10;
            }
            else
            {
                _limit = 15;
            }
        }
        else if( _maxwordLength > 14 || i_Title.length() > 25)
        {
            if(!RefManager.getInstance().getCurrentActivity().getResources().getBoolean(R.bool.isBigTablet))
            {
                _limit = 11;
            }
            else
            {
                _limit = 16;
            }
        }
        else if( _maxwordLength > 13)
        {
            if(!RefManager.getInstance().getCurrentActivity().getResources().getBoolean(R.bool.isBigTablet))
            {
                _limit = 12;
            }
            else
            {
                _limit = 17;
            }
        }
        else if ( _maxwordLength > 12)
        {
            //normal case
            if(!RefManager.getInstance().getCurrentActivity().getResources().getBoolean(R.bool.isBigTablet))
            {
                _limit = 13;
            }
            else
            {
                _limit = 17;
            }
        }
        else if( _maxwordLength > 10)
        {
            if(!RefManager.getInstance().getCurrentActivity().getResources().getBoolean(R.bool.isBigTablet))
            {
                _limit = 14;
            }
            else
            {
                _limit = 17;
            }
        }
        else
        {
            //short words --> max size
            if(!RefManager.getInstance().getCurrentActivity().getResources().getBoolean(R.bool.isBigTablet))
            {
                _limit = 15;
            }
            else
            {
                _limit = 17;
            }
        }

        return _limit;
    }

    /*---------------*/
    /*-- Cell class --*/
    /*---------------*/
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Both views are looked up once per holder, so binding avoids repeated findViewById calls.
         */
        public ImageView iv_thumbnail;
        public TextView tw_achievement_title;


        public ViewHolder(View itemView)
        {
            super(itemView);
            iv_thumbnail = (ImageView) itemView.findViewById(R.id.trophy_image);
            tw_achievement_title = (TextView) itemView.findViewById(R.id.trophy_title);
            // The title font is applied once when the holder is created, not on every bind, since
            // recycling keeps the same TextView.
            DSHStyleHelper.applyMatterhornSerifSemiBoldTo(tw_achievement_title, tw_achievement_title.getContext());
        }
    }
}
