package com.belvanex.xyzapp.app.common.pager;

import android.util.SparseArray;
import android.view.View;

/**
 * Keeps views removed from a pager, per view type, so they can be reused.
 */
public class ViewRecycler {
	@SuppressWarnings("unchecked")
	private SparseArray<View>[] scrapViews;

	private int viewTypeCount;

	private SparseArray<View> scrapHeap;

	private View[] activeViews = new View[0];

	private int[] activeViewTypes = new int[0];

	/**
	 * Removes the view it returns, so one scrapped view is never handed out twice; returns null
	 * when nothing is scrapped.
	 */
	static View retrieveFromScrap(SparseArray<View> scrapViews, int newPosition) {
		int size = scrapViews.size();
		if (size > 0) {
			// See if we still have a view for this position.
			for (int i = 0; i < size; i++) {
				int fromPosition = scrapViews.keyAt(i);
				View view = scrapViews.get(fromPosition);
				if (fromPosition == newPosition) {
					scrapViews.remove(fromPosition);
					return view;
				}
			}
			// Otherwise hand out the last scrapped view.
			int index = size - 1;
			View r = scrapViews.valueAt(index);
			scrapViews.remove(scrapViews.keyAt(index));
			return r;
		} else {
			return null;
		}
	}

	View getScrapView(int position, int viewType) {
		// With one type every view shares scrapHeap; a type outside the range yields null, so the
		// caller builds a fresh view.
		SparseArray<View> scrapViews = viewTypeCount == 1 ? scrapHeap : viewType >= 0 && viewType < this.scrapViews.length ? this.scrapViews[viewType] : null;
		if (scrapViews == null) {
			return null;
		}
		return retrieveFromScrap(scrapViews, position);
	}

	@SuppressWarnings("unchecked")
	public void setViewTypeCount(int viewTypeCount) {
		if (viewTypeCount < 1) {
			throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
		}
		// noinspection unchecked
		SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
		for (int i = 0; i < viewTypeCount; i++) {
			scrapViews[i] = new SparseArray<>();
		}
		this.viewTypeCount = viewTypeCount;
		this.scrapHeap = scrapViews[0];
		this.scrapViews = scrapViews;
	}

	void addScrapView(View scrap, int position, int viewType) {
		SparseArray<View> scrapViews = viewTypeCount == 1 ? scrapHeap : this.scrapViews[viewType];
		// A second view scrapped for the same position replaces the first.
		scrapViews.put(position, scrap);
		/*
		 * The view may be re-added later. Make sure it is in the correct
		 * state.
		 */
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			scrap.setAccessibilityDelegate(null);
		}
	}
}
