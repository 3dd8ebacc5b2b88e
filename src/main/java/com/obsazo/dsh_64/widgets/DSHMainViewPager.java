package com.obsazo.dsh_64.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the main screen's pages (home, my stats, shop, see all), fed by DSHPageAdapter.
 */
public class DSHMainViewPager extends ViewPager {

    /**
     * One constructor for creation in code and one for layout inflation.
     */
    public DSHMainViewPager(Context context) {
        super(context);
    }

    public DSHMainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
