/*
 * Fragment that shows one banner image inflated from the banner item layout and vibrates the
 * device when that image is tapped. setBanner stores the banner cell and must come after
 * onCreateView, because it touches the image view created there.
 */
package com.obsazo.dsh_64.widgets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.cells.BannerCell;
import com.obsazo.dsh_64.managers.VibrationManager;

public class BannerPageFragment extends Fragment implements View.OnClickListener {
	
	private BannerCell m_BannerCell;
	
	private ImageView m_ImageView;
	
	private final String TAG                = this.getClass().getName();
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.item_banner, container, false);
        m_ImageView = (ImageView) rootView.findViewById(R.id.banner_image);        
        // The fragment itself receives the image's taps through onClick.
        m_ImageView.setOnClickListener(this);
               
        return rootView;
    }
	
	public void setBanner(BannerCell i_Cell) {
		m_BannerCell = i_Cell;
		// m_ImageView is null until onCreateView has run, so calling this earlier throws a
		// NullPointerException.
		m_ImageView.invalidate();
	}
	
	 @Override
    public void onClick(View v) {
        
        // Send a vibration
        VibrationManager.vibrate();

        // The vibration above happens on every click, before the switch on the view id.
        switch (v.getId()) {
        case R.id.banner_image:
        break;

        }
    }
}
