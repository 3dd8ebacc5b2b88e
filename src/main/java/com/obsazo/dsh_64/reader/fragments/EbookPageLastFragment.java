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
 * Fragment holding a single EbookPageView as the last page in an e-book to be displayed.
 * Please note: This class is not treated as an Android view, but to manipulate a single EbookPageViews.
 *              This view lacks its right page as being the last page of the e-book, therefore resting on the left.
 */
public class EbookPageLastFragment
        extends Fragment
        implements PageDisplayFragment {

    //** PROPERTIES ************************************************************

    private RelativeLayout.LayoutParams layoutParamsLeftPage;

    /**
     * This is the index of the lone left page; for the last spread it is 2 * position - 1.
     */
    private int leftPageIndex;

    //** CONSTRUCTORS **********************************************************

    public EbookPageLastFragment() {
        // Relies on Dimensions holding the web view size at construction time.
        createLayoutParams();
    }

    //** PRIVATE METHODS *******************************************************

    private void createLayoutParams() {
        layoutParamsLeftPage = new RelativeLayout.LayoutParams(Dimensions.getWebViewWidth(), Dimensions.getWebViewHeight());
        // The lone page sits left of fepl_v_center, so it lines up with the double layout's left
        // page.
        layoutParamsLeftPage.addRule(RelativeLayout.LEFT_OF, R.id.fepl_v_center);
        layoutParamsLeftPage.addRule(RelativeLayout.CENTER_VERTICAL);
    }

    //** OVERRIDDEN METHODS ****************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vRoot = inflater.inflate(R.layout.fragment_ebook_page_last, container, false);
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
        EbookPageView epbLeftPage = (EbookPageView) vRoot.findViewById(R.id.fepl_epv_leftPage);
        epbLeftPage.loadSpineItem(leftPageIndex);
        epbLeftPage.setLayoutParams(layoutParamsLeftPage);
    }

    //** INTERFACE: PageDisplayFragment ************************************************************

    @Override
    public void displayPageIndex(int index) {
        leftPageIndex = index;
    }

    /**
     * Ignores requests for both sides, including the left page it actually shows.
     */
    @Override
    public void highlightWord(String index, boolean isLeftPage) { // Last page has no right page
    }

}
