/*
 * Stand-in for the page-curl renderer's view (com.obsazo.dsh_64.curl.CurlView), which drew
 * curling sheets with OpenGL. This plain view draws the current spread flat and turns sheets
 * without the curl animation, telling the listener the same steps: curl began, curling towards a
 * sheet, drawing, curl ended at a sheet. Sheets come from the page provider; sheet n has book page
 * 2n on its front and 2n+1 on its back. In two-page mode, index n shows the back of sheet n-1 on
 * the left and the front of sheet n on the right, so it runs from 0 (first page alone on the
 * right) to the sheet count (last back alone on the left).
 */
package com.obsazo.dsh_64.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.obsazo.dsh_64.reader.utilities.PageCurlListener;
import com.obsazo.dsh_64.reader.utilities.TouchEventListener;

public class CurlView extends View implements TouchEventListener {

    public static final int SHOW_ONE_PAGE = 1;
    public static final int SHOW_TWO_PAGES = 2;

    public interface PageProvider {
        int getPageCount();

        /**
         * Fills the sheet's textures at the given size.
         */
        void updatePage(CurlPage page, int width, int height, int index);
    }

    private PageProvider m_PageProvider;
    private PageCurlListener m_Listener;
    private int m_ViewMode = SHOW_ONE_PAGE;
    private final RectF m_Margins = new RectF();
    private int m_CurrentIndex = 0;

    /** Sheets drawn at m_SheetWidth x m_SheetHeight, by index. */
    private final SparseArray<CurlPage> m_Sheets = new SparseArray<CurlPage>();
    private int m_SheetWidth;
    private int m_SheetHeight;

    private final Paint m_Paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF m_PageRect = new RectF();
    private float m_DownX;
    private boolean m_IsTracking = false;

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageProvider(PageProvider i_PageProvider) {
        m_PageProvider = i_PageProvider;
        m_CurrentIndex = 0;
        m_Sheets.clear();
        invalidate();
    }

    public void setListener(PageCurlListener i_Listener) {
        m_Listener = i_Listener;
    }

    public void setViewMode(int i_ViewMode) {
        m_ViewMode = i_ViewMode;
        m_Sheets.clear();
        invalidate();
    }

    /**
     * Margins as fractions of the view's size, e.g. 0.1 leaves a tenth of the width on the left.
     */
    public void setMargins(float i_Left, float i_Top, float i_Right, float i_Bottom) {
        m_Margins.set(i_Left, i_Top, i_Right, i_Bottom);
        m_Sheets.clear();
        invalidate();
    }

    public int getCurrentIndex() {
        return m_CurrentIndex;
    }

    /**
     * Shows the given index at once, held within the first and last index; the listener is not
     * told.
     */
    public void setCurrentIndex(int i_Index) {
        m_CurrentIndex = Math.max(0, Math.min(i_Index, getLastIndex()));
        invalidate();
    }

    /**
     * Turns one sheet forward or back. At either end the sheet is let go again: the listener still
     * hears the whole turn, ending at the unchanged index.
     */
    public void forceTurnPage(boolean i_Forward) {
        int _target = m_CurrentIndex + (i_Forward ? 1 : -1);
        if (_target < 0 || _target > getLastIndex()) {
            _target = m_CurrentIndex;
        }
        if (m_Listener != null) {
            m_Listener.curlBegan();
            m_Listener.curlingTowardsIndex(_target);
        }
        m_CurrentIndex = _target;
        invalidate();
        if (m_Listener != null) {
            m_Listener.curlEndedAtIndex(_target);
        }
    }

    /**
     * A horizontal swipe longer than a tenth of the width turns a sheet: right to left forward,
     * left to right back. It starts only on a page: in two-page mode a down on the empty half of
     * the first or last spread is not used. Returns whether the event was used.
     */
    @Override
    public boolean passMotionEvent(MotionEvent i_Event) {
        switch (i_Event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float _middle = getWidth() * (1 + m_Margins.left - m_Margins.right) / 2;
                if (m_ViewMode == SHOW_TWO_PAGES && ((m_CurrentIndex == 0 && i_Event.getX() < _middle)
                        || (m_CurrentIndex == getLastIndex() && i_Event.getX() >= _middle))) {
                    return false;
                }
                m_DownX = i_Event.getX();
                m_IsTracking = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                return m_IsTracking;
            case MotionEvent.ACTION_UP:
                if (!m_IsTracking) {
                    return false;
                }
                m_IsTracking = false;
                float _dx = i_Event.getX() - m_DownX;
                if (Math.abs(_dx) > getWidth() / 10f) {
                    forceTurnPage(_dx < 0);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                m_IsTracking = false;
                return false;
            default:
                return false;
        }
    }

    /**
     * Nothing runs in the background to pause or resume (the renderer this stands in for had a
     * drawing thread).
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void destroy() {
        m_Sheets.clear();
        m_PageProvider = null;
        m_Listener = null;
    }

    private int getSheetCount() {
        return m_PageProvider != null ? m_PageProvider.getPageCount() : 0;
    }

    private int getLastIndex() {
        int _count = getSheetCount();
        return m_ViewMode == SHOW_TWO_PAGES ? _count : Math.max(0, _count - 1);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        m_Sheets.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int _count = getSheetCount();
        if (_count == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (m_Listener != null) {
            m_Listener.curlViewDrawing();
        }

        // Only the sheets of the spread on screen are kept.
        for (int i = m_Sheets.size() - 1; i >= 0; i--) {
            int _index = m_Sheets.keyAt(i);
            if (_index != m_CurrentIndex && _index != m_CurrentIndex - 1) {
                m_Sheets.removeAt(i);
            }
        }

        float _left = getWidth() * m_Margins.left;
        float _top = getHeight() * m_Margins.top;
        float _right = getWidth() * (1 - m_Margins.right);
        float _bottom = getHeight() * (1 - m_Margins.bottom);

        if (m_ViewMode == SHOW_TWO_PAGES) {
            float _middle = (_left + _right) / 2;
            m_SheetWidth = Math.max(1, Math.round(_middle - _left));
            m_SheetHeight = Math.max(1, Math.round(_bottom - _top));
            if (m_CurrentIndex > 0) {
                m_PageRect.set(_left, _top, _middle, _bottom);
                drawTexture(canvas, m_CurrentIndex - 1, CurlPage.SIDE_BACK);
            }
            if (m_CurrentIndex < _count) {
                m_PageRect.set(_middle, _top, _right, _bottom);
                drawTexture(canvas, m_CurrentIndex, CurlPage.SIDE_FRONT);
            }
        } else {
            m_SheetWidth = Math.max(1, Math.round(_right - _left));
            m_SheetHeight = Math.max(1, Math.round(_bottom - _top));
            m_PageRect.set(_left, _top, _right, _bottom);
            drawTexture(canvas, m_CurrentIndex, CurlPage.SIDE_FRONT);
        }
    }

    private void drawTexture(Canvas i_Canvas, int i_SheetIndex, int i_Side) {
        CurlPage _sheet = m_Sheets.get(i_SheetIndex);
        if (_sheet == null) {
            _sheet = new CurlPage();
            m_PageProvider.updatePage(_sheet, m_SheetWidth, m_SheetHeight, i_SheetIndex);
            m_Sheets.put(i_SheetIndex, _sheet);
        }
        Bitmap _texture = _sheet.getTexture(i_Side);
        if (_texture != null) {
            i_Canvas.drawBitmap(_texture, null, m_PageRect, m_Paint);
        }
    }
}
