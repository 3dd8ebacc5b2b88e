/*
 * Maps the e-book's pages onto ViewPager spreads. setPageAmount sizes the fragment cache and sets
 * the spread count, and getCount reports that count. getItem builds one PageDisplayFragment per
 * spread on its first request, stores it in fragments and returns the same instance on later
 * requests. getFragmentAtIndex returns a cached spread, or null until getItem has built it.
 * setPageAmount must run before getCount or getItem.
 */
package com.obsazo.dsh_64.reader.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obsazo.dsh_64.reader.fragments.EbookPageDoubleFragment;
import com.obsazo.dsh_64.reader.fragments.EbookPageFirstFragment;
import com.obsazo.dsh_64.reader.fragments.EbookPageLastFragment;
import com.obsazo.dsh_64.reader.fragments.PageDisplayFragment;

/**
 * Pages the e-book as spreads: the first spread, and the last spread when the page count is even,
 * show one page each; every other spread shows two pages.
 */
public class EbookPageAdapter extends FragmentPagerAdapter {

    //** PROPERTIES ************************************************************

    private PageDisplayFragment[] fragments;
    private int totalPages;

    //** CONSTRUCTORS **********************************************************

    public EbookPageAdapter(FragmentManager fm) {
        super(fm);
    }

    //** OVERRIDDEN METHODS ****************************************************

    @Override
    public int getCount() {
        return totalPages;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment result;
        if (fragments[position] != null) {
            result = (Fragment) fragments[position];
        } else {
            PageDisplayFragment fragment;
            if (position == 0) {
                fragment = new EbookPageFirstFragment();
            } else if (position == (totalPages - 1) && fragments.length % 2 == 0) {
                fragment = new EbookPageLastFragment();
            } else {
                fragment = new EbookPageDoubleFragment();
            }
            // Spread p starts at page 2p-1. With pageAmount 6 there are 4 spreads: spread 0 gets
            // -1, and the first fragment shows page 0. Spreads 1 and 2 get 1 and 3, showing pages
            // 1-2 and 3-4. Spread 3 gets 5 and, since 6 is even, the last fragment shows page 5
            // alone.
            fragment.displayPageIndex(position * 2 - 1);

            fragments[position] = fragment;
            result = (Fragment) fragment;
        }
        return result;
    }

    //** PUBLIC METHODS ********************************************************

    public void setPageAmount(int pageAmount) {
        fragments = new PageDisplayFragment[pageAmount];
        totalPages = (pageAmount / 2) + 1;
    }

    public PageDisplayFragment getFragmentAtIndex(int index) {
        return fragments[index];
    }

}
