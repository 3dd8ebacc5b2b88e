package com.obsazo.dsh_64.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Horizontal list that draws its own scroll bar along its bottom edge, in a colour set by the
 * caller (the theme colour of the current avatar). The platform scroll bar is turned off.
 */
public class CustomScrollBarRecyclerView extends RecyclerView {

    private final Paint m_ScrollBarPaint = new Paint();
    private final int m_ScrollBarHeight;

    public CustomScrollBarRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        m_ScrollBarPaint.setColor(Color.GRAY);
        m_ScrollBarPaint.setStyle(Paint.Style.FILL);
        // 4 dp, never less than 1 px. For example, density 0.75 gives 3 px.
        m_ScrollBarHeight = Math.max(1, Math.round(4 * context.getResources().getDisplayMetrics().density));
    }

    public void setScrollBarColor(int i_Color) {
        m_ScrollBarPaint.setColor(i_Color);
        invalidate();
    }

    /**
     * The bar is drawn over the children, and only when the content is wider than the view. Its
     * length is the visible share of the content and its position follows the scroll offset: with
     * content three times the width and scrolled to the end, the bar covers the last third.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the bar sits on top of them.
        super.dispatchDraw(canvas);

        int _range = computeHorizontalScrollRange();
        int _extent = computeHorizontalScrollExtent();
        // No bar when all content fits. This also keeps the division by (range - extent) below
        // from being zero.
        if (_range <= _extent || _range <= 0) {
            return;
        }
        int _offset = computeHorizontalScrollOffset();
        int _width = getWidth();
        // Example: width 400, extent 400 and range 1200 give a bar 133.3 wide. At offset 800, the
        // end, its left edge is (400 - 133.3) * 800 / 800 = 266.7.
        float _barWidth = _width * (float) _extent / _range;
        float _left = (_width - _barWidth) * (float) _offset / (_range - _extent);
        int _bottom = getHeight();
        canvas.drawRect(_left, _bottom - m_ScrollBarHeight, _left + _barWidth, _bottom, m_ScrollBarPaint);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // The bar's position is computed in dispatchDraw, so each scroll must trigger a redraw.
        invalidate();
    }
}
