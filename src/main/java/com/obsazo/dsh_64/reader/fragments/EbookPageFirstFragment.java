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

/**
 * Fragment holding a single EbookPageView as the first page in an e-book to be displayed.
 * Please note: This class is not treated as an Android view, but to manipulate a single EbookPageViews.
 *              This view lacks its left page as being the first page of the e-book, therefore resting on the right
 */
public class EbookPageFirstFragment
        extends Fragment
        implements PageDisplayFragment {

    //** PROPERTIES ************************************************************

    private RelativeLayout.LayoutParams layoutParamsRightPage;

    /**
     * Set through displayPageIndex; the adapter passes -1 for the first spread, so the single page
     * shown is 0.
     */
    private int leftPageIndex;

    //** CONSTRUCTORS **********************************************************

    public EbookPageFirstFragment() {
        // Relies on Dimensions holding the web view size at construction time.
        createLayoutParams();
    }

    //** PRIVATE METHODS *******************************************************

    private void createLayoutParams() {
        layoutParamsRightPage = new RelativeLayout.LayoutParams(Dimensions.getWebViewWidth(), Dimensions.getWebViewHeight());
        // The lone page sits right of fepf_v_center, so the spread stays aligned with the double
        // layout's right page.
        layoutParamsRightPage.addRule(RelativeLayout.RIGHT_OF, R.id.fepf_v_center);
        layoutParamsRightPage.addRule(RelativeLayout.CENTER_VERTICAL);
    }

    //** OVERRIDDEN METHODS ****************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vRoot = inflater.inflate(R.layout.fragment_ebook_page_first, container, false);
        if (savedInstanceState != null) {
            leftPageIndex = savedInstanceState.getInt("leftPageIndex", leftPageIndex);
        }
        findLayoutView(vRoot);
        return  vRoot;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("leftPageIndex", leftPageIndex);
    }

    //** PRIVATE METHODS *******************************************************

    private void findLayoutView(View vRoot) {
        EbookPageView epbRightPage = (EbookPageView) vRoot.findViewById(R.id.fepf_epv_rightPage);
        // Only the right slot exists, so the page loaded is leftPageIndex + 1, not leftPageIndex
        // itself.
        epbRightPage.loadSpineItem(leftPageIndex + 1);
        epbRightPage.setLayoutParams(layoutParamsRightPage);
    }

    //** INTERFACE: PageDisplayFragment ************************************************************

    @Override
    public void displayPageIndex(int index) {
        leftPageIndex = index;
    }

    /**
     * Ignores requests for both sides, not only the missing left page.
     */
    @Override
    public void highlightWord(String index, boolean isLeftPage) {
        // First page has no left page
    }

}
