/*
 * Binds a list of promo app cells to rows inflated from item_promo_app, each showing an icon, a
 * name and a cost. The caller's list is kept by reference, so edits to it appear only after
 * refresh() or refresh(int) tells RecyclerView. Each bind styles the text, attaches a click
 * listener that vibrates and then calls the cell's handleClick with no arguments, and draws the
 * row through drawItem. A null icon shows a progress bar until a later refresh supplies the
 * drawable.
 */
package com.obsazo.dsh_64.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.cells.PromoAppCell;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.VibrationManager;

import java.util.ArrayList;

public class HPromoAppAdapter extends RecyclerView.Adapter<HPromoAppAdapter.ViewHolder> {

    /**
     * Shared with the caller, not copied; positions and getItemCount come straight from it.
     */
    private ArrayList<PromoAppCell> m_PromoApps;

    // Constructor to pass the data into the adapter
    public HPromoAppAdapter(ArrayList<PromoAppCell> i_PromoApps, Context i_Context) {
        m_PromoApps = i_PromoApps;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.item_promo_app, parent, false);
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Held final so the listener created below refers to this position's cell even after the
        // holder is rebound elsewhere.
        final PromoAppCell _currentItem = m_PromoApps.get(position);

        // Setup Fonts
        // Name
        {
            // Fonts are set on every bind since a recycled holder may come from any row.
            DSHStyleHelper.applyMatterhornSerifSemiBoldTo(viewHolder.tv_name, viewHolder.tv_name.getContext());
        }

        // Cost
        {
            DSHStyleHelper.applyMatterhornSerifSemiBoldTo(viewHolder.tv_cost, viewHolder.tv_cost.getContext());
        }

        // Callbacks
        View.OnClickListener _callback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Play vibration
                VibrationManager.vibrate();

                // Execute the click path for this item
                _currentItem.handleClick();
            }
        };

        // Layout
        viewHolder.ll_promo_app.setOnClickListener(_callback);

        // Draw the item
        drawItem(viewHolder, _currentItem);
    }

    @Override
    public int getItemCount() {
        return m_PromoApps.size();
    }

    // Getters
    public ArrayList<PromoAppCell> getSource() {
        return m_PromoApps;
    }

    // Clear
    public void clear() {
        // Only detaches each cell from ContentManager notifications; the list and the rows on
        // screen are left unchanged.
        for (PromoAppCell _cell : m_PromoApps) {
            ContentManager.removeNotificationListener(_cell);
        }
    }

    // Refresh
    public void refresh() {
        notifyDataSetChanged();
    }

    public void refresh(int i_Position) {
        // Triggers onBindViewHolder for one row only; i_Position must be a valid adapter position.
        notifyItemChanged(i_Position);
    }

    // Redraw
    private void drawItem(ViewHolder i_Holder, PromoAppCell i_Cell) {
        Drawable _thumbnail;

        // Icon
        _thumbnail = i_Cell.getIcon();
        // A drawable hides the progress bar (INVISIBLE keeps its space in the layout). A null icon
        // clears the image with resource 0, so a recycled row drops its old picture, and shows the
        // progress bar.
        if (_thumbnail != null) {
            i_Holder.pb_progress_bar.setVisibility(View.INVISIBLE);
            i_Holder.iv_icon.setImageDrawable(_thumbnail);
        }
        else {
            i_Holder.pb_progress_bar.setVisibility(View.VISIBLE);
            i_Holder.iv_icon.setImageResource(0);
        }

        // Name
        i_Holder.tv_name.setText(i_Cell.getName());
        // Color.parseColor throws IllegalArgumentException if the string is not a colour form it
        // accepts, such as "#RRGGBB".
        i_Holder.tv_name.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));

        // Cost
        i_Holder.tv_cost.setText(i_Cell.getCost());
    }

    // Holder
    public static class ViewHolder extends RecyclerView.ViewHolder {

        // Fields
        public LinearLayout ll_promo_app;
        public ImageView iv_icon;
        public TextView tv_name;
        public TextView tv_cost;
        public ProgressBar pb_progress_bar;

        // Constructor
        public ViewHolder(View itemView) {
            super(itemView);

            // findViewById runs once per holder; later binds reuse these references. The casts
            // depend on the view types in item_promo_app.
            ll_promo_app = (LinearLayout) itemView.findViewById(R.id.item_pa_layout);
            iv_icon = (ImageView)itemView.findViewById(R.id.item_pa_icon);
            tv_name = (TextView)itemView.findViewById(R.id.item_pa_name);
            tv_cost = (TextView)itemView.findViewById(R.id.item_pa_cost);
            pb_progress_bar = (ProgressBar) itemView.findViewById(R.id.item_pa_progressBar);
        }
    }
}
