/*
 * Shows two consecutive e-book pages side by side in one pager spread. The pager adapter passes
 * the left page's index through displayPageIndex right after construction, before any view exists.
 * onCreateView then inflates the layout, and findLayoutViews loads that page and the next into the
 * two EbookPageViews and places them either side of the centre view. The index is also written to
 * the saved state, so a fragment the system recreates without calling displayPageIndex still loads
 * the same pages.
 */
package com.obsazo.dsh_64.reader.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.reader.utilities.Dimensions;
import com.obsazo.dsh_64.reader.views.EbookPageView;

import java.lang.ref.WeakReference;

/**
 * Fragment holding two EbookPageViews as two pages of the e-book displayed on the screen at the same time.
 * Please note: This class is not treated as an Android view, but to manipulate 2 EbookPageViews.
 */
public class EbookPageDoubleFragment
        extends Fragment
        implements PageDisplayFragment {

    //** PROPERTIES ************************************************************

    private WeakReference<EbookPageView> refEpvLeftPage;
    private WeakReference<EbookPageView> refEpvRightPage;

    private RelativeLayout.LayoutParams layoutParamsLeftPage;
    private RelativeLayout.LayoutParams layoutParamsRightPage;

    private int leftPageIndex;

    //** CONSTRUCTORS **********************************************************

    public EbookPageDoubleFragment() {
        // The sizes are read from Dimensions when the fragment is constructed, so Dimensions must
        // already hold the web-view size by then; later changes there do not reach an existing
        // fragment.
        createLayoutParams();
    }

    //** PRIVATE METHODS *******************************************************

    private void createLayoutParams() {
        layoutParamsLeftPage = new RelativeLayout.LayoutParams(Dimensions.getWebViewWidth(), Dimensions.getWebViewHeight());
        // The left page sits to the left of the centre view and the right page to its right, so
        // the pair meets in the middle; each view gets its own params object.
        layoutParamsLeftPage.addRule(RelativeLayout.LEFT_OF, R.id.fepd_v_center);
        layoutParamsLeftPage.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParamsRightPage = new RelativeLayout.LayoutParams(Dimensions.getWebViewWidth(), Dimensions.getWebViewHeight());
        layoutParamsRightPage.addRule(RelativeLayout.RIGHT_OF, R.id.fepd_v_center);
        layoutParamsRightPage.addRule(RelativeLayout.CENTER_VERTICAL);
    }

    //** OVERRIDDEN METHODS ****************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vRoot = inflater.inflate(R.layout.fragment_ebook_page_double, container, false);
        if (savedInstanceState != null) {
            // Using the current value as the default keeps the index set by displayPageIndex when
            // the bundle has no entry for the key.
            leftPageIndex = savedInstanceState.getInt("leftPageIndex", leftPageIndex);
        }
        findLayoutViews(vRoot);
        return  vRoot;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("leftPageIndex", leftPageIndex);
    }

    //** PRIVATE METHODS *******************************************************

    private void findLayoutViews(View vRoot) {
        EbookPageView epvLeftPage = (EbookPageView) vRoot.findViewById(R.id.fepd_epv_leftPage);
        EbookPageView epvRightPage = (EbookPageView) vRoot.findViewById(R.id.fepd_epv_rightPage);
        refEpvLeftPage = new WeakReference<>(epvLeftPage);
        refEpvRightPage = new WeakReference<>(epvRightPage);
        // The right page is always the left index plus one, so with leftPageIndex 3 the spread
        // shows pages 3 and 4. Both pages load on every onCreateView, so a view that is rebuilt
        // reloads its pages.
        epvLeftPage.loadSpineItem(leftPageIndex);
        epvRightPage.loadSpineItem(leftPageIndex + 1);
        epvLeftPage.setLayoutParams(layoutParamsLeftPage);
        epvRightPage.setLayoutParams(layoutParamsRightPage);
    }

    //** INTERFACE: PageDisplayFragment ************************************************************

    @Override
    public void displayPageIndex(int index) {
        leftPageIndex = index;
    }

    @Override
    public void highlightWord(String index, boolean isLeftPage) {
        EbookPageView page;
        if (isLeftPage) {
            page = refEpvLeftPage.get();
        } else {
            page = refEpvRightPage.get();
        }
        // The referenced view is null once it has been garbage collected, and then the highlight
        // is dropped without error.
        if (page != null) {
            page.highlightWord(index);
        }
    }

}
