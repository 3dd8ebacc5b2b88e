/*
 * Drives an endless franchise carousel: getItemCount reports Integer.MAX_VALUE, and every position
 * is folded onto the franchise list with DSHContentHelper.mod. Each bind reports the row and
 * franchise id to the listener and draws the icon, or a placeholder with a spinner. For the
 * SELECTED cell it also enlarges the row and fills a circle behind it with the primary colour.
 * Clicks pass the unfolded position back through IEventListener, so the host works in carousel
 * positions while getItem maps them to cells.
 */
package com.obsazo.dsh_64.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.cells.FranchiseCell;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.managers.VibrationManager;

import java.util.List;

public class HFranchiseAdapter extends RecyclerView.Adapter<HFranchiseAdapter.ViewHolder> {
    private final String TAG = getClass().getName();

    private List<FranchiseCell> m_Franchises;
    private IEventListener      m_Listener;
    /**
     * A single drawable instance is set on every holder's arrow, so each bind's tint applies to
     * all arrows at once.
     */
    private Drawable            m_ArrowDrawable;

    public interface IEventListener {
        /**
         * Called on every bind, not only when a row is first created, with the row view and its
         * franchise id.
         */
        void onInstantiate(View i_View, String i_Id);
        void onItemClick(View i_View,int i_Position);
    }

    public HFranchiseAdapter(List<FranchiseCell> i_Franchises, IEventListener i_Listener,Context i_Context){
        m_Franchises     = i_Franchises;
        m_Listener       = i_Listener;
        m_ArrowDrawable  = ContextCompat.getDrawable(
                i_Context,
                R.drawable.icon_franchise_arrow);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context     = parent.getContext();
        View contactView   = LayoutInflater.from(context).inflate(R.layout.item_franchise, parent, false);
        ViewHolder viewHolder = new ViewHolder(contactView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The folded index picks the cell, while the raw position is kept for the click callback.
        int _cyclicPosition   = DSHContentHelper.mod(position, m_Franchises.size());
        final int _absolutePosition = position;
        // White is the circle colour for every unselected item.
        String _circleColorValue = "#FFFFFFFF";

        FranchiseCell _currentItem = m_Franchises.get(_cyclicPosition);
        m_Listener.onInstantiate(viewHolder.itemView, _currentItem.getFranchise().getId());

        Drawable _icon = _currentItem.getIconData();
        if(_icon != null) {
            viewHolder.pb_progress_bar.setVisibility(View.INVISIBLE);
            // The icon goes in the background, and the spinner shows until a loaded icon arrives
            // on a later bind.
            viewHolder.iv_icon.setBackground(_icon);
        } else {
            viewHolder.pb_progress_bar.setVisibility(View.VISIBLE);
            viewHolder.iv_icon.setBackgroundResource(R.drawable.placeholder_franchise);
        }

        // SRC_IN repaints the arrow's pixels in the primary colour while keeping its shape.
        m_ArrowDrawable.setColorFilter(Color.parseColor(DSHContentHelper.getPrimaryColor()),
                                       PorterDuff.Mode.SRC_IN);
        viewHolder.iv_arrow.setImageDrawable(m_ArrowDrawable);
        viewHolder.iv_arrow.invalidate();

        if (_currentItem.getState() == FranchiseCell.STATE.SELECTED)
        {
            _circleColorValue = DSHContentHelper.getPrimaryColor();
            viewHolder.iv_arrow.setVisibility(View.VISIBLE);
            // Only the selected item is scaled up. A recycled holder is scaled back down when it
            // binds an unselected item.
            viewHolder.itemView.animate().scaleX(1.6f).scaleY(1.6f).setDuration(200).start();

        } else {
            viewHolder.iv_arrow.setVisibility(View.INVISIBLE);
            viewHolder.itemView.animate().cancel();
            viewHolder.itemView.setScaleX(1f);
            viewHolder.itemView.setScaleY(1f);
        }

        // Dynamic creation of the border circle gradient drawable
        int h = viewHolder.itemView.getHeight();
        // The gradient spans the row's current size, but both stops use the same colour, so the
        // oval is filled with one solid colour.
        int w = viewHolder.itemView.getWidth();

        // A new circle drawable is built on every bind, so a recycled holder never keeps the
        // previous item's colour.
        ShapeDrawable mDrawable = new ShapeDrawable(new OvalShape());
        mDrawable.getPaint().setShader(new LinearGradient(0, 0, w, h,
                Color.parseColor(_circleColorValue),
                Color.parseColor(_circleColorValue),
                Shader.TileMode.REPEAT));

        viewHolder.v_wrapper.setBackground(mDrawable);

        viewHolder.iv_icon.setOnClickListener( new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        VibrationManager.vibrate();
                                                        // The absolute position, not the folded index, goes
                                                        // to the listener, so the host can scroll to the
                                                        // exact row that was tapped.
                                                        m_Listener.onItemClick(v, _absolutePosition);
                                                    }
                                                });
    }

    @Override
    public int getItemCount() {
        // The huge count lets the list scroll without end in both directions of use, with
        // positions repeating the same franchises.
        return Integer.MAX_VALUE;
    }

    public FranchiseCell getItem(int position) {
        // Folds the position the same way onBindViewHolder does, so a position from onItemClick
        // resolves to the cell that was tapped.
        return m_Franchises.get(DSHContentHelper.mod(position,m_Franchises.size()));
    }

    // Define a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView            iv_icon;
        public ImageView            iv_arrow;
        public ProgressBar          pb_progress_bar;
        public RelativeLayout       ll_wrapper;
        public RelativeLayout       rl_background;
        public View                 v_wrapper;

        /**
         * Looks up the child views once per inflated row, so binds reuse them without searching
         * again.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            iv_icon         = (ImageView)itemView.findViewById(R.id.franchise_thumbnail);
            iv_arrow        = (ImageView)itemView.findViewById(R.id.franchise_arrow);
            pb_progress_bar = (ProgressBar)itemView.findViewById(R.id.franchise_progressBar);
            ll_wrapper      = (RelativeLayout)itemView.findViewById(R.id.franchise_wrapper);
            rl_background   = (RelativeLayout) itemView.findViewById(R.id.franchise_background);
            v_wrapper       = itemView.findViewById(R.id.franchise_wrapper_view);
        }
    }
}
