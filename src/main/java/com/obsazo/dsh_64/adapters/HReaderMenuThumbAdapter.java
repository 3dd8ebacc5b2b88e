/*
 * Binds reader menu thumbnail cells to rows inflated from item_reader_menu_thumb, setting each
 * row's image and spacing. A click vibrates and passes both the holder and the position captured
 * at bind time to the cell. drawItem sets horizontal margins from the cell's alignment flag and
 * the bottom margin from the cell.
 */
package com.obsazo.dsh_64.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.cells.ReaderMenuThumbCell;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.VibrationManager;

import java.util.ArrayList;

public class HReaderMenuThumbAdapter extends RecyclerView.Adapter<HReaderMenuThumbAdapter.ViewHolder> {

    /**
     * Shared with the caller; getItemAtPosition and getSource read it directly.
     */
    private ArrayList<ReaderMenuThumbCell> m_ThumbCells;

    // Constructor to pass the data into the adapter
    public HReaderMenuThumbAdapter(ArrayList<ReaderMenuThumbCell> i_ThumbCells) {
        m_ThumbCells = i_ThumbCells;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.item_reader_menu_thumb, parent, false);
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Held final, along with position, so the listener built below acts on this bind's cell
        // and index.
        final ReaderMenuThumbCell _currentItem = m_ThumbCells.get(position);

        // Callbacks
        View.OnClickListener _callback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Play vibration
                VibrationManager.vibrate();

                // Execute the click path for this item
                _currentItem.handleClick(viewHolder, position);
            }
        };

        // Layout
        viewHolder.ll_thumb_layout.setOnClickListener(_callback);

        // Draw the item
        drawItem(viewHolder, _currentItem);
    }

    @Override
    public int getItemCount() {
        return m_ThumbCells.size();
    }

    // Getters
    public ReaderMenuThumbCell getItemAtPosition(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0..getItemCount()-1.
        return m_ThumbCells.get(position);
    }

    public ArrayList<ReaderMenuThumbCell> getSource() {
        return m_ThumbCells;
    }

    // Clear
    public void clear() {
        for (ReaderMenuThumbCell _cell : m_ThumbCells) {
            // Only removes each cell's ContentManager notification listener; the list is kept.
            ContentManager.removeNotificationListener(_cell);
        }
    }

    // Refresh
    public void refresh() {
        notifyDataSetChanged();
    }

    public void refresh(int i_Position) {
        notifyItemChanged(i_Position);
    }

    // Redraw
    private void drawItem(ViewHolder i_Holder, ReaderMenuThumbCell i_Cell) {

        // Icon
        i_Holder.iv_thumb_icon.setImageDrawable(i_Cell.getIcon());

        // Margins
        RelativeLayout.LayoutParams _thumbLayout = (RelativeLayout.LayoutParams) i_Holder.ll_thumb_layout.getLayoutParams();
        // Values are raw pixels. For a right-aligned cell with bottom margin 12 this gives (5, 0,
        // 0, 12); a left-aligned one gets (0, 0, 5, 12). The cast requires the row's layout params
        // to be RelativeLayout ones, or it throws ClassCastException.
        _thumbLayout.setMargins(i_Cell.isAlignedToRight() ? 5 : 0, 0, i_Cell.isAlignedToRight() ? 0 : 5, i_Cell.getBottomMargin());
        // Setting the params back triggers a new layout pass, so the changed margins take effect.
        i_Holder.ll_thumb_layout.setLayoutParams(_thumbLayout);
    }

    // Holder
    public class ViewHolder extends RecyclerView.ViewHolder {

        // Fields
        public LinearLayout ll_thumb_layout;
        public ImageView iv_thumb_icon;

        // Constructor
        public ViewHolder(View itemView) {
            super(itemView);

            ll_thumb_layout = (LinearLayout) itemView.findViewById(R.id.item_thumb_layout);
            iv_thumb_icon = (ImageView)itemView.findViewById(R.id.item_thumb_icon);
        }
    }
}
