/*
 * Stand-in for CenterScrollListener of com.azoft.carousellayoutmanager:carousel, which Maven
 * Central does not serve: when a scroll of a list laid out by CarouselLayoutManager comes to rest,
 * it scrolls on until the item nearest the centre is centred.
 */
package com.azoft.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CenterScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState != RecyclerView.SCROLL_STATE_IDLE) return;
        if (!(recyclerView.getLayoutManager() instanceof CarouselLayoutManager)) return;

        CarouselLayoutManager layoutManager = (CarouselLayoutManager) recyclerView.getLayoutManager();
        View nearest = null;
        int nearestOffset = 0;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            int offset = layoutManager.offsetFromCenter(child);
            if (nearest == null || Math.abs(offset) < Math.abs(nearestOffset)) {
                nearest = child;
                nearestOffset = offset;
            }
        }
        if (nearest == null || nearestOffset == 0) return;
        if (layoutManager.getOrientation() == CarouselLayoutManager.HORIZONTAL) {
            recyclerView.smoothScrollBy(nearestOffset, 0);
        } else {
            recyclerView.smoothScrollBy(0, nearestOffset);
        }
    }
}
