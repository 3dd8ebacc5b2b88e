/*
 * Wraps a Banner together with its raw image bytes and two caller-set values, a behavior code and
 * a parameter string. As a ContentManager listener it reacts only to type-200 notifications
 * carrying its own banner_id. It then copies the thumbnail bytes from the banner controller and
 * dispatches notification 801 with no data. getThumbnail decodes the stored bytes on every call
 * and scales them to the banner height, capping the width at TEXTURE_MAX_SIZE.
 */
package com.obsazo.dsh_64.cells;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.evtetec.Banner;

import java.util.HashMap;

public class BannerCell implements ContentManager.NotificationListener
{
    private final String TAG = getClass().getName();
    /**
     * Upper bound, in pixels, on the scaled banner width.
     */
    private final int TEXTURE_MAX_SIZE = 4096;
    private Banner m_Banner;
    private byte[] m_RawImage;
    private int m_Behavior;
    private String m_Parameter;
    private boolean m_IsDownloadingThumb;

    public BannerCell(Banner i_Banner)
    {
        m_Banner = i_Banner;
        m_IsDownloadingThumb = false;
        m_Behavior = 0;
        m_Parameter = null;
    }

    public Banner getBanner()
    {
        return m_Banner;
    }

    public byte[] getRawImage()
    {
        return m_RawImage;
    }

    public Bitmap getThumbnail()
    {
        // Returns null until notify or setImageData has supplied bytes.
        if(m_RawImage == null) return null;
        //convert array to bitmap
        Bitmap _bmpIcon = BitmapFactory.decodeByteArray(m_RawImage, 0, m_RawImage.length);
        return scaleBanner(_bmpIcon);
    }

    public void setImageData(byte[] i_Data)
    {
        m_RawImage = i_Data;
    }

    public int getBehavior()
    {
        return m_Behavior;
    }

    public void setBehavior(int i_Value)
    {
        m_Behavior = i_Value;
    }

    public String getParameter()
    {
        return m_Parameter;
    }

    public void setParameter(String i_Value)
    {
        m_Parameter = i_Value;
    }

    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data)
    {
        // Every cell may receive the same broadcast, so any notification without data, or whose
        // banner_id does not equal this banner's id, is ignored.
        if(m_Banner == null || i_Data == null || !i_Data.containsKey("banner_id") || !i_Data.get("banner_id").equals(m_Banner.getId())) return;
        switch (i_NotificationType)
        {
            //banner thumbnail updated
            case 200:
                setImageData(RefManager.getInstance().getBannerController().GetBannerThumbnail(m_Banner));
                ContentManager.dispatchNotification(801, null);
                break;
        }
    }

    /**
     * Keeps the aspect ratio while fitting the banner height. Example: a 1200×300 image at height
     * 1200 would be 4800 wide, so both sides are scaled by 4096/4800 to give 4096×1024.
     */
    private Bitmap scaleBanner(Bitmap i_Bitmap)
    {
        //calculate ratio to apply to keep image quality
        float _ratioAspect = ((float) i_Bitmap.getWidth()) / ((float) i_Bitmap.getHeight());
        double _newHeight = ContentManager.getBannerHeight();
        double _newWidth = Math.round(_ratioAspect * _newHeight);

        //if image is wider than the texture max size, size has to be reduced
        if(_newWidth > TEXTURE_MAX_SIZE)
        {
            double _newRatio = TEXTURE_MAX_SIZE / _newWidth;
            _newWidth *= _newRatio;
            _newHeight *= _newRatio;
        }

        //create scaled version of the banner
        return Bitmap.createScaledBitmap(i_Bitmap, (int)_newWidth, (int)_newHeight, false);
    }
}
