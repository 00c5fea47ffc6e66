package com.belvanex.xyzapp.app.common.pager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecyclingPagerAdapter extends PagerAdapter {
	private final ViewRecycler recycler;

	public RecyclingPagerAdapter() {
		this(new ViewRecycler());
	}

	RecyclingPagerAdapter(ViewRecycler viewRecycler) {
		recycler = viewRecycler;
		// Runs during construction, so a subclass override must not rely on its own fields, which
		// are not yet set.
		recycler.setViewTypeCount(getViewTypeCount());
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		int viewType = getItemViewType(position);
		View view = null;
		// Type -1 bypasses the recycler, so getView then receives a null convertView.
		if (viewType != -1) {
			view = recycler.getScrapView(position, viewType);
		}
		view = getView(position, view, container);
		container.addView(view);
		// The view itself is the key object, which is why isViewFromObject(View, Object) compares by identity.
		return view;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		int viewType = getItemViewType(position);
		if (viewType != -1) {
			// Scrapped under the position it was shown at, so reopening that position gets this
			// view back first.
			recycler.addScrapView(view, position, viewType);
		}
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * @param position The position of the item within the adapter's data set whose view we want.
	 * @param convertView The old view to reuse, if possible. Note: You should check that this view
	 *        is non-null and of an appropriate type before using. If it is not possible to convert
	 *        this view to display the correct data, this method can create a new view.
	 * @return Returns a View corresponding to the data at the specified position.
	 */
	public abstract View getView(int position, View convertView, ViewGroup container);

	/**
	 * Returns the number of item view type required.
	 * {@code >} 1 items will possibly be recycled.
	 *
	 * By default, it is 1. Recycle all items as same type.
	 */
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Get the type ID for the view specified at this position in the adapter.
	 * Adapters that contain more than one type of view can use this to specify their type.
	 * If the return value is -1, the view won't be recycled.
	 *
	 * By default, it returns 0.
	 */
	public int getItemViewType (int position) {
		return 0;
	}
}
