package com.obsazo.dsh_64.widgets;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * State pager adapter that remembers which fragment stands at each position while it exists, so
 * a page can be reached without building it again.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Keyed by pager position. Holds only the pages currently instantiated, so it never keeps a
     * destroyed fragment reachable.
     */
    private SparseArray<Fragment> m_RegisteredFragments = new SparseArray<Fragment>();

    public SmartFragmentStatePagerAdapter(FragmentManager i_FragmentManager) {
        super(i_FragmentManager);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Super may hand back a fragment restored from saved state rather than a new one.
        // Registering here covers both cases.
        Fragment _fragment = (Fragment) super.instantiateItem(container, position);
        m_RegisteredFragments.put(position, _fragment);
        return _fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Dropping the entry means getRegisteredFragment returns null for this position until it
        // is built again.
        m_RegisteredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Null when the page at this position has not been built or was destroyed.
     */
    public Fragment getRegisteredFragment(int position) {
        return m_RegisteredFragments.get(position);
    }
}
