/*
 * Holds one page thumbnail for the reader menu, with a display height, a bottom margin and a
 * right-alignment flag. getIcon decodes the stored bytes on every call and scales them to the cell
 * height while keeping the aspect ratio. A click hides the reader menu and opens a page in the
 * current ReaderActivity.
 */
package com.obsazo.dsh_64.cells;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.obsazo.dsh_64.activities.ReaderActivity;
import com.obsazo.dsh_64.adapters.HReaderMenuThumbAdapter;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.RefManager;

import java.io.Serializable;
import java.util.HashMap;

public class ReaderMenuThumbCell implements ContentManager.NotificationListener, Serializable {

    private final String                TAG = getClass().getName();
    private byte[] m_Thumb;
    /**
     * Target height in pixels for the scaled icon; setHeight changes it for later getIcon calls.
     */
    private int m_Height;
    private int m_BottomMargin;
    private boolean m_IsAlignedToRight;

    public ReaderMenuThumbCell(byte[] i_Thumb, int i_Height, int i_BottomMargin, boolean i_AlignToRight) {
        this.m_Thumb = i_Thumb;
        this.m_Height = i_Height;
        this.m_BottomMargin = i_BottomMargin;
        this.m_IsAlignedToRight = i_AlignToRight;
    }

    public boolean isAlignedToRight() {
        return this.m_IsAlignedToRight;
    }

    public Drawable getIcon() {
        BitmapDrawable _drawable = null;

        // Without thumbnail bytes the result is null. The bitmap is decoded afresh on each call
        // and not cached.
        if (this.m_Thumb != null) {
            Bitmap _bmpIcon = BitmapFactory.decodeByteArray(this.m_Thumb, 0, this.m_Thumb.length);

            _drawable = new BitmapDrawable(RefManager.getInstance().getCurrentActivity().getResources(), scaleIcon(_bmpIcon));

        }
        return _drawable;
    }

    public void setHeight(int i_Height) {
        this.m_Height = i_Height;
    }

    public int getBottomMargin() {
        return m_BottomMargin;
    }

    public void setBottomMargin(int i_BottomMargin) {
        this.m_BottomMargin = i_BottomMargin;
    }

    /**
     * Casts the current activity to ReaderActivity, so it must only be called while that activity
     * is current.
     */
    public void handleClick(HReaderMenuThumbAdapter.ViewHolder viewHolder, int position) {
        ((ReaderActivity)RefManager.getInstance().getCurrentActivity()).hideReaderMenu();
        // When the web view fragment reports that it needs a refresh, the page is opened by id
        // using position - 1; otherwise openPage receives the position unchanged.
        if(((ReaderActivity) RefManager.getInstance().getCurrentActivity()).getReaderWebViewFragment().doesNeedToRefresh()) {
            ((ReaderActivity)RefManager.getInstance().getCurrentActivity()).openPageFromID(position - 1);

        }
        else {
            ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).openPage(position);
        }
    }

    /**
     * Takes no action on any notification.
     */
    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {

    }
    private Bitmap scaleIcon(Bitmap i_Bitmap) {

        // Example: with height 300, a 200x400 source gives a ratio of 2.0, so the result is
        // 150x300.
        float _fRatio = (float) i_Bitmap.getHeight() / i_Bitmap.getWidth();
        int _iNewWidth = Math.round(this.m_Height / _fRatio);
        return Bitmap.createScaledBitmap(i_Bitmap, _iNewWidth, this.m_Height, false);
    }


}
