/*
 * Pager adapter for the main screens, whose page count is the number of PAGE_TYPE constants, four.
 * The enum maps each page position to a screen type, HOME at 0 through SEE_ALL at 3, and getItem
 * resolves and logs that type for the position it is asked for.
 */
package com.obsazo.dsh_64.widgets;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.obsazo.dsh_64.fragments.GridBooksFragment;
import com.obsazo.dsh_64.fragments.MainScreenFragment;
import com.obsazo.dsh_64.fragments.MyStatsFragment;
import com.obsazo.dsh_64.fragments.ShopFragment;

import java.util.HashMap;

public class DSHPageAdapter extends SmartFragmentStatePagerAdapter {

	private final String TAG          = this.getClass().getName();

	
	private MainScreenFragment m_HomePage;
	private MyStatsFragment m_MyStatsPage;
	private ShopFragment m_ShopPage;
	private GridBooksFragment m_GridBooksFragment;
	private HashMap<String, Object> m_Parameters;
	private FragmentManager m_FragmentManager;
	
    /**
     * Cached once per adapter so getCount does not build a new array on every call, as values()
     * does.
     */
    private final PAGE_TYPE[] PAGE_TYPE_VALUES = PAGE_TYPE.values();
	
	public enum PAGE_TYPE {
		HOME(0),
		MY_STATS(1),
		SHOP(2),
		SEE_ALL(3);
		
		private final int value;
		private PAGE_TYPE( int _Value ) {
			this.value = _Value;
		}
		
		/**
		 * Linear scan over the constants; a value with no match, such as 4 or -1, returns null.
		 */
		static PAGE_TYPE fromValue( int _Value ){
			for( PAGE_TYPE temp : values() ) {
				if( temp.value == _Value ) {
					return temp;
				}
			}
			return null;
		}
		
		public int getValue() {
			return this.value;
		}
	}
		
	public DSHPageAdapter( FragmentManager _Fm ) {
		super(_Fm);
		m_FragmentManager = _Fm;
	}
	
	public void setParams( HashMap<String, Object> i_Parameters ) {
		m_Parameters = i_Parameters;
	}
	
	@Override
	public Fragment getItem(int _Position) {
		// For position 2 this logs "getItem: SHOP 2"; an unmatched position prints "null" as its
		// type.
		Log.v(TAG, "getItem: " + PAGE_TYPE.fromValue(_Position) + ' ' + _Position);
        return null;
	}

	@Override
	public int getCount() {
		return PAGE_TYPE_VALUES.length;
	}
}
