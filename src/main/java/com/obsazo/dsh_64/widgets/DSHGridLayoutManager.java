package com.obsazo.dsh_64.widgets;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Grid whose number of columns follows the available width: as many columns of the given width
 * as fit, at least one. For example 1000 px of space and 300 px items give 3 columns.
 */
public class DSHGridLayoutManager extends GridLayoutManager {

    private final int m_ColumnWidth;
    /**
     * -1, so the first layout with positive space always sets the span count.
     */
    private int m_LastTotalSpace = -1;

    public DSHGridLayoutManager(Context context, int i_ColumnWidth) {
        super(context, 1);
        m_ColumnWidth = i_ColumnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The space runs across the columns: the width for a vertical grid, the height otherwise.
        int _totalSpace = getOrientation() == VERTICAL
                ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        // Recomputed only when the space changes. A column width of 0 or less would divide by
        // zero, so the span count then stays as it is.
        if (m_ColumnWidth > 0 && _totalSpace > 0 && _totalSpace != m_LastTotalSpace) {
            m_LastTotalSpace = _totalSpace;
            // Integer division rounds down. 250 px of space with 300 px columns gives 0, raised to
            // 1.
            setSpanCount(Math.max(1, _totalSpace / m_ColumnWidth));
        }
        // Runs after setSpanCount, so this layout already uses the new count.
        super.onLayoutChildren(recycler, state);
    }
}
