package com.belvanex.xyzapp.app.common.pager;

import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.p;

import java.util.List;

public class FragmentListPagerAdapter extends p {
	private List<g> fragments;
	public FragmentListPagerAdapter(l fm,
			List<g> fragments) {
		super(fm);
		// The list is kept by reference, so later changes to it show through a() and b().
		this.fragments = fragments;
	}

	@Override
	public g a(int position) {
		return fragments.get(position);
	}

	@Override
	public int b() {
		return fragments.size();
	}

}
