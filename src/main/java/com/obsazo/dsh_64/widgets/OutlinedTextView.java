package com.obsazo.dsh_64.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text drawn twice: first as a white stroke, then filled in the text colour on top, so the
 * statistics counters stand out on the coloured header.
 */
public class OutlinedTextView extends TextView {

    private final float m_StrokeWidth;
    private boolean m_IsDrawingOutline = false;

    public OutlinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_StrokeWidth = 4 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saved before the first pass, because setTextColor below replaces it.
        ColorStateList _textColors = getTextColors();
        Paint _paint = getPaint();

        m_IsDrawingOutline = true;
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeJoin(Paint.Join.ROUND);
        _paint.setStrokeWidth(m_StrokeWidth);
        // setTextColor asks for a redraw; the override of invalidate drops that request.
        setTextColor(Color.WHITE);
        super.onDraw(canvas);

        _paint.setStyle(Paint.Style.FILL);
        // Reset, so the fill pass is not drawn with the outline's stroke width.
        _paint.setStrokeWidth(0);
        setTextColor(_textColors);
        super.onDraw(canvas);
        m_IsDrawingOutline = false;
    }

    /**
     * Switching the colour inside onDraw would ask for another draw each time; those requests are
     * dropped while the two passes run.
     */
    @Override
    public void invalidate() {
        if (!m_IsDrawingOutline) {
            super.invalidate();
        }
    }
}
