/*
 * Supplies the three pages of a host's pager: the main page, the arm log and the detail settings,
 * with the host info passed to the last two. getItemPosition returns POSITION_NONE, so
 * notifyDataSetChanged rebuilds every page instead of keeping old ones.
 */
package com.g10a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cz.common.HostInfo;

public class FragmentAdapter extends FragmentStatePagerAdapter {
	
	static final int TAB_MAIN = 0;
	static final int TAB_LOG = 1;
	static final int TAB_DETAIL = 2;
	/**
	 * Page count, one past the last tab index.
	 */
	static final int TAB_DETAIL_TOTAL = 3;
	
	private HostInfo mHostInfo;  
	public FragmentAdapter(FragmentManager fm, HostInfo hostInfo) {
		super(fm);
		mHostInfo = hostInfo;
	}
	
	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case TAB_MAIN:
			return HostMainFragment.newInstance();
		case TAB_LOG:
			return ArmLogListFragment.newInstance(mHostInfo);
		case TAB_DETAIL:
			return HostDetailFragment.newInstance(mHostInfo);
		// Positions outside 0 to 2 get a main page.
		default:
			return HostMainFragment.newInstance();
		}
	}

	@Override
	public int getCount() {
		return TAB_DETAIL_TOTAL;
	}
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
