package com.at.ewalk.plugin.ign.adapter;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The two pages of IgnRandoActivity, in the order of its tabs: the synced treks, then the synced
 * POIs. notifyDataSetChanged rebuilds them, so that they list what the last sync left.
 */
public class IgnRandoPagerAdapter extends FragmentPagerAdapter {
	public IgnRandoPagerAdapter(Activity activity, FragmentManager fragmentManager) {
		super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	}

	@Override
	public Fragment getItem(int position) {
		return IgnRandoListFragment.newInstance(position == 0 ? "treks" : "pois");
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
