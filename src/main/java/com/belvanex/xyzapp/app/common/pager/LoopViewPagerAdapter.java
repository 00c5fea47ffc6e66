/*
 * Serves a fixed list of views to a pager. When infinite is set, getCount reports
 * Integer.MAX_VALUE and each position is folded back onto the list, so the same views repeat as
 * the user keeps paging.
 */
package com.belvanex.xyzapp.app.common.pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belvanex.xyzapp.app.common.util.ListUtils;

import java.util.List;

public class LoopViewPagerAdapter extends RecyclingPagerAdapter {
	private List<View> views;
	private boolean infinite;
	private Context context;
	private int itemCount;
	public LoopViewPagerAdapter(Context context, List<View> views) {
		this.context = context;
		this.views = views;
		this.itemCount = ListUtils.size(views);
		this.infinite = false;
	}

	private int getRealPosition(int position) {
		// Example: with three views, position 7 maps to 7 % 3 = 1.
		return infinite ? position % itemCount : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		View view = views.get(getRealPosition(position));
		// In infinite mode several positions share one view, for example 1 and 4 in a list of
		// three, so it may still be attached to the container; it is detached first because
		// instantiateItem adds it again.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	public LoopViewPagerAdapter setInfinite(boolean infinite) {
		this.infinite = infinite;
		return this;
	}

	@Override
	public int getCount() {
		return infinite ? Integer.MAX_VALUE : ListUtils.size(views);
	}

}
