/*
 * Feeds a ViewPager with banner pages, one page per banner cell in the list. Each page is inflated
 * from the banner item layout and shows the cell's thumbnail when one exists. The inflated view is
 * also the key object the pager tracks, so adding, removing and identity checks all work on that
 * same view.
 */
package com.obsazo.dsh_64.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.cells.BannerCell;

import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {

    private final String TAG = this.getClass().getName();
    
    private Context m_Context;
    private LayoutInflater m_LayoutInflater;
    private List<BannerCell> m_Banners;

    public BannerPagerAdapter(Context i_Context, List<BannerCell> i_Banners) {
        m_Context = i_Context;
        m_Banners = i_Banners;
        m_LayoutInflater = (LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

    	View itemView = m_LayoutInflater.inflate(R.layout.item_banner, container, false);

        // Set the banner image
        ImageView _imageView = (ImageView) itemView.findViewById(R.id.banner_image);
        // A null thumbnail leaves whatever image the layout itself defines.
        Bitmap _bitMap = m_Banners.get(position).getThumbnail();
        if (_bitMap != null) {
            _imageView.setImageBitmap(_bitMap);
         }

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast expects the root of item_banner to be a LinearLayout; any other root type
        // throws ClassCastException.
        container.removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (LinearLayout) object;
    }

    @Override
    public int getCount() {
        return m_Banners.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and rebuild every page on
        // notifyDataSetChanged, so changed thumbnails show up.
        return POSITION_NONE;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public BannerCell getItemAtPosition(int i_Position) {
        return m_Banners.get(i_Position);
    }
}
