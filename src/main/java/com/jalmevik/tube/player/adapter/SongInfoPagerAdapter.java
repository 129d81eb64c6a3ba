package com.jalmevik.tube.player.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jalmevik.tube.player.fragment.PlayingListFragment;

/**
 * Pages of the player panel's pager. The only page is the playing list.
 */
public class SongInfoPagerAdapter extends FragmentPagerAdapter {

	public SongInfoPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return new PlayingListFragment();
	}

	@Override
	public int getCount() {
		return 1;
	}
}
