package com.obsazo.dsh_64.util;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view that shrinks its text until it fits its bounds, for short labels on fixed-size art
 * ("FREE" and "NEW" ribbons, the slider's price icon). The size given in the layout is the largest
 * one used; setMinTextSize sets the smallest.
 */
public class AutoResizeTextView extends TextView {

    /** In pixels. */
    private float m_MaxTextSize;
    /** In pixels; 1 px until setMinTextSize is called. */
    private float m_MinTextSize = 1f;
    private boolean m_NeedsResize = false;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The text size from the layout, in pixels, becomes the upper bound.
        m_MaxTextSize = getTextSize();
    }

    /**
     * In scaled pixels, like setTextSize(float).
     */
    public void setMinTextSize(float i_MinTextSize) {
        // Converts sp to px. For example, 10 sp with a scaled density of 3 gives 30 px.
        m_MinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, i_MinTextSize, getResources().getDisplayMetrics());
        m_NeedsResize = true;
        requestLayout();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // An outside size change redefines the maximum. The shrinking in resizeText calls
        // super.setTextSize, so it leaves the maximum alone.
        m_MaxTextSize = getTextSize();
        m_NeedsResize = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        m_NeedsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            m_NeedsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Resizing happens before super.onLayout, so the new size is used in this same layout
        // pass.
        if (changed || m_NeedsResize) {
            // Compound padding covers both the padding and any compound drawables.
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Steps down one pixel at a time from the largest size until the text's lines fit the height,
     * respect the line limit and no line is wider than the width, or the smallest size is reached.
     */
    private void resizeText(int i_Width, int i_Height) {
        CharSequence _text = getText();
        // The flag stays set on this early return, so the next layout tries again once there is
        // text and size.
        if (_text == null || _text.length() == 0 || i_Width <= 0 || i_Height <= 0) {
            return;
        }
        m_NeedsResize = false;

        // Uses a copy, so trying out sizes never changes the paint the view draws with.
        TextPaint _paint = new TextPaint(getPaint());
        float _size = m_MaxTextSize;
        while (_size > m_MinTextSize && !fits(_text, _paint, _size, i_Width, i_Height)) {
            // Clamped, so the last step lands exactly on the minimum: with a maximum of 20.5 and a
            // minimum of 20, the next size is 20, not 19.5. The minimum is used even if it does
            // not fit.
            _size = Math.max(m_MinTextSize, _size - 1f);
        }
        if (_size != getTextSize()) {
            // Calling super keeps the maximum unchanged. Skipping an unchanged size avoids another
            // layout request.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, _size);
        }
    }

    private boolean fits(CharSequence i_Text, TextPaint i_Paint, float i_Size, int i_Width, int i_Height) {
        i_Paint.setTextSize(i_Size);
        StaticLayout _layout = new StaticLayout(i_Text, i_Paint, i_Width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        if (_layout.getHeight() > i_Height) {
            return false;
        }
        // A limit of 0 or less counts as no limit.
        if (getMaxLines() > 0 && _layout.getLineCount() > getMaxLines()) {
            return false;
        }
        for (int i = 0; i < _layout.getLineCount(); i++) {
            if (_layout.getLineWidth(i) > i_Width) {
                return false;
            }
        }
        // A word broken across lines does not fit either.
        for (String _word : i_Text.toString().split("\\s+")) {
            if (i_Paint.measureText(_word) > i_Width) {
                return false;
            }
        }
        return true;
    }
}
