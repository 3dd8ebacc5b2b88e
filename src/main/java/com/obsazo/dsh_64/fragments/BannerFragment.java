/*
 * Shows a carousel of banners filtered by the user's subscription and login state. fetchBanners
 * fills one shared list of BannerCell objects from the FuseManager banner index and the banner
 * controller, skipping banners whose required levels do not match. The list is built in onCreate,
 * before any view exists, and onViewCreated then wraps it in a pager adapter and page indicator.
 * Between onResume and onPause the fragment listens to ContentManager and refreshes or fully
 * rebuilds the carousel on the UI thread. A click navigates with the current cell's behavior and
 * parameter.
 */
package com.obsazo.dsh_64.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.cells.BannerCell;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHProfileHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.FuseManager;
import com.obsazo.dsh_64.managers.NavigationManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.widgets.BannerPagerAdapter;
import com.obsazo.dsh_64.widgets.DSHBannerViewPager;
import com.evtetec.Banner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Banner Fragment
 */
public class BannerFragment extends Fragment
        implements ContentManager.NotificationListener,
        DSHBannerViewPager.OnBannerClickListener {

    /**
     * Written to only by the log call in DownloadTask.
     */
    private final String TAG = this.getClass().getName();
    /**
     * Passed as the section argument to applyBehaviorWithParameter whenever a banner is clicked.
     */
    private final String SECTION = "banners";

    private View m_rootView;
    private DSHBannerViewPager m_ViewPager;
    /**
     * This one list object is handed to every adapter, and fetchBanners clears and refills it in
     * place rather than replacing it.
     */
    private List<BannerCell> m_Banners;
    private BannerPagerAdapter m_PagerAdapter;
    private LinearLayout m_PageIndicatorLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list must exist before fetchBanners runs, because its first step is to clear it.
        m_Banners = new ArrayList<>();

        // Fetching here means the list is already filled when onViewCreated builds the adapter and
        // sizes the indicator from it.
        fetchBanners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        m_rootView = inflater.inflate(R.layout.fragment_carousel_banner, container, false);

        m_ViewPager = m_rootView.findViewById(R.id.carousel_banner_viewpager);
        m_PageIndicatorLayout = m_rootView.findViewById(R.id.carousel_banner_page_indicator);

        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_PagerAdapter = new BannerPagerAdapter(getActivity(), m_Banners);

        m_ViewPager.setListener(this);
        m_ViewPager.setAdapter(m_PagerAdapter);
        // The indicator count is the list size at this moment, so it has to be set again whenever
        // the list is rebuilt.
        m_ViewPager.setPageIndicator(m_PageIndicatorLayout, m_Banners.size());

        // Jumps to the first page only when there are at least two banners. The rebuild branch in
        // notify uses a threshold of one banner instead.
        if (m_Banners.size() > 1) {
            m_ViewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Notifications are received only while resumed. A subscription change during a pause is
        // not picked up until onCreate fetches again.
        ContentManager.addNotificationListener(this);

        // Rotation starts here and is stopped in onPause.
        m_ViewPager.startRotating();
    }

    @Override
    public void onPause() {
        super.onPause();
        ContentManager.removeNotificationListener(this);

        m_ViewPager.stopRotating();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Fields are cleared here, which is why the thumbnail runnable in notify checks
        // m_PagerAdapter for null before using it.
        m_rootView = null;
        m_Banners = null;
        m_ViewPager = null;
        m_PageIndicatorLayout = null;
        m_PagerAdapter = null;
    }

    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
        switch (i_NotificationType) {
            // Banner thumbnail download complete.
            case 801:
                // The UI work is posted through RefManager's current activity, so it still has a
                // target even though notify may run on another thread.
                RefManager.getInstance()
                        .getCurrentActivity()
                        .runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (m_PagerAdapter != null) {
                                    m_PagerAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                break;
            // Subscriber status changed.
            case 812:
                // The pager is cleared on the calling thread right away. The refetch and the new
                // adapter are then posted to the UI thread.
                m_ViewPager.clear();

                RefManager.getInstance()
                        .getCurrentActivity()
                        .runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Refills the same list with the current subscription and login
                                // state. A new adapter and indicator count are then built instead
                                // of notifying the old adapter.
                                fetchBanners();
                                m_PagerAdapter =
                                        new BannerPagerAdapter(RefManager.getInstance().getCurrentActivity(),
                                                m_Banners);
                                m_ViewPager.setAdapter(m_PagerAdapter);
                                m_ViewPager.setPageIndicator(m_PageIndicatorLayout, m_Banners.size());

                                if (m_Banners.size() > 0) {
                                    m_ViewPager.setCurrentItem(0);
                                }
                            }
                        });
                break;
        }
    }

    @Override
    public void onClick() {
        VibrationManager.vibrate();
        // The pager's current position is used directly as an index into m_Banners. This relies on
        // the adapter having one page per list entry in the same order.
        BannerCell _bannerCell = m_Banners.get(m_ViewPager.getCurrentItem());

        NavigationManager.getInstance().applyBehaviorWithParameter(_bannerCell.getBehavior(),
                _bannerCell.getParameter(), SECTION);
    }

    private void fetchBanners() {
        m_Banners.clear();

        // Each entry of the index list is a key. Appending "-iphone" gives the key of that
        // banner's own map, so "summer" is looked up as "summer-iphone".
        List<String> _result = FuseManager.getInstance().
                getListFrom(FuseManager.PARAMETER.BANNER_INDEX.getValue());
        List<Map<String, String>> _bannerList = new ArrayList<>();

		// Iterate through list of banners.
        if (_result != null) {
            for (String _key : _result) {
                _key += "-iphone";
                _bannerList.add(FuseManager.getInstance().getMapFrom(_key));
            }

			// Check for subscriber/member level if required.
			boolean _isSub = DSHContentHelper.isUserSubscribed();
            boolean _isMember = DSHProfileHelper.isLoggedIn();

			// Process the banners and build a collection; set thumbnails
			// if available, otherwise download.
            for (Map<String, String> map : _bannerList) {
				// Looks the banner up by the map's "banner-id" value. A null result drops the
				// entry without adding a cell.
				Banner banner = RefManager.getInstance().getBannerController()
						.GetBanner(map.get("banner-id"));

                if (banner != null) {
                    // Filter by sub/member level.
                    switch (banner.getSubscriberLevelRequired())
                    {
                        case "free":
                            if (_isSub) {
                                continue;
                            }
                            break;
                        case "subscriber":
                            if (!_isSub) {
                                continue;
                            }
                            break;
                    }

                    // Same rule for login state: "guest" banners are hidden from logged-in users,
                    // and "did" banners require a login. A banner must pass both switches to be
                    // added.
                    switch (banner.getMemberLevelRequired())
                    {
                        case "guest":
                            if (_isMember) {
                                continue;
                            }
                            break;
                        case "did":
                            if (!_isMember) {
                                continue;
                            }
                            break;
                    }

                    // Instantiate the cell.
                    BannerCell _newCell = new BannerCell(banner);
                    // Each created cell registers itself with ContentManager, and a refetch
                    // registers the newly created cells as well.
                    ContentManager.addNotificationListener(_newCell);

                    if (map.containsKey("behavior")) {
                        // The behavior is stored as a string and parsed to an int. A non-numeric
                        // value throws NumberFormatException and ends the whole fetch.
                        _newCell.setBehavior(Integer.parseInt(map.get("behavior")));
                    }

                    if (map.containsKey("parameter")) {
                        _newCell.setParameter(map.get("parameter"));
                    }

					// Download/set the thumbnail.
                    byte[] _rawData =
                            RefManager.getInstance().getBannerController().GetBannerThumbnail(banner);

                    // With no cached thumbnail, the cell is added without image data and a
                    // download is requested. The 801 case in notify then refreshes the adapter.
                    if (_rawData == null) {
                        String _url = banner.getThumbnailUrl();
                        RefManager.getInstance().getBannerController()
                                .DownloadBannerThumbnail(banner, _url);
                    } else {
                        _newCell.setImageData(_rawData);
                    }

					// Add banner to collection.
                    m_Banners.add(_newCell);
                }
            }
        }
    }

    /**
     * Runs DownloadBannerThumbnail off the UI thread. It expects the Banner as the first parameter
     * and its URL string as the second.
     */
    private class DownloadTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            // The casts throw ClassCastException if the parameters are passed in another order or
            // with other types.
            Banner _banner = (Banner) params[0];
            String _bannerUrl = (String) params[1];

            Log.v(TAG, "Start download for " + _banner.getId());
            RefManager.getInstance().getBannerController()
                    .DownloadBannerThumbnail((Banner) params[0], (String) params[1]);

            return null;
        }
    }
}
