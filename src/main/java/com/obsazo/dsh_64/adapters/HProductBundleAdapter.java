/*
 * Binds a list of product bundle cells to rows inflated from item_product_bundle, each showing an
 * icon, a name and a cost. The adapter holds the caller's list by reference, so changes made to it
 * through getSource or elsewhere reach the screen only after refresh() or refresh(int) notifies
 * RecyclerView. On each bind, fonts are applied, a click listener is attached that vibrates and
 * then hands the holder to the cell, and drawItem fills the views. While a cell's icon is null, a
 * progress bar is shown in its place until a later refresh redraws the row.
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
import com.obsazo.dsh_64.cells.ProductBundleCell;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.VibrationManager;

import java.util.ArrayList;

public class HProductBundleAdapter extends RecyclerView.Adapter<HProductBundleAdapter.ViewHolder> {

    /**
     * Shared with the caller, not copied: its order fixes adapter positions and its size is the
     * item count.
     */
    private ArrayList<ProductBundleCell> m_ProductBundles;

    // Constructor to pass the data into the adapter
    public HProductBundleAdapter(ArrayList<ProductBundleCell> i_ProductBundles) {
        m_ProductBundles = i_ProductBundles;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.item_product_bundle, parent, false);
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Captured as final so the click listener below acts on the cell bound now, not on
        // whatever the recycled holder showed before.
        final ProductBundleCell _currentItem = m_ProductBundles.get(position);

        // Setup Fonts
        // Name
        {
            // Styling is applied on every bind because holders are reused across positions.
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
                _currentItem.handleClick(viewHolder);
            }
        };

        // Layout
        viewHolder.ll_product_bundle.setOnClickListener(_callback);

        // Draw the item
        drawItem(viewHolder, _currentItem);
    }

    @Override
    public int getItemCount() {
        return m_ProductBundles.size();
    }

    // Getters
    public ArrayList<ProductBundleCell> getSource() {
        return m_ProductBundles;
    }

    // Clear
    public void clear() {
        // Only unregisters each cell from ContentManager notifications; the list and the rows on
        // screen stay as they are.
        for (ProductBundleCell _cell : m_ProductBundles) {
            ContentManager.removeNotificationListener(_cell);
        }
    }

    // Refresh
    public void refresh() {
        notifyDataSetChanged();
    }

    public void refresh(int i_Position) {
        // Rebinds just the row at i_Position through onBindViewHolder, which avoids a full redraw;
        // the position must lie in 0..getItemCount()-1.
        notifyItemChanged(i_Position);
    }

    // Redraw
    private void drawItem(ViewHolder i_Holder, ProductBundleCell i_Cell) {
        Drawable _thumbnail;

        // Icon
        _thumbnail = i_Cell.getIcon();
        // With an icon, the progress bar is made INVISIBLE, which keeps its layout space. Without
        // one, setImageResource(0) clears any image a recycled holder still shows and the progress
        // bar appears instead.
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
        // Color.parseColor throws IllegalArgumentException if the helper returns a string it
        // cannot parse, such as anything other than a form like "#RRGGBB".
        i_Holder.tv_name.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));

        // Cost
        i_Holder.tv_cost.setText(i_Cell.getCost());
    }

    // Holder
    public static class ViewHolder extends RecyclerView.ViewHolder {

        // Fields
        public LinearLayout ll_product_bundle;
        public ImageView iv_icon;
        public TextView tv_name;
        public TextView tv_cost;
        public ProgressBar pb_progress_bar;

        // Constructor
        public ViewHolder(View itemView) {
            super(itemView);

            // Views are looked up once per holder and cached for later binds; the casts require
            // the layout's views to have these types.
            ll_product_bundle = (LinearLayout) itemView.findViewById(R.id.item_pb_layout);
            iv_icon = (ImageView)itemView.findViewById(R.id.item_pb_icon);
            tv_name = (TextView)itemView.findViewById(R.id.item_pb_name);
            tv_cost = (TextView)itemView.findViewById(R.id.item_pb_cost);
            pb_progress_bar = (ProgressBar) itemView.findViewById(R.id.item_pb_progressBar);
        }
    }
}
