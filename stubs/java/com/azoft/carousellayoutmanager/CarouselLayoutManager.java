/*
 * Stand-in for CarouselLayoutManager of com.azoft.carousellayoutmanager:carousel, which Maven
 * Central does not serve: a plain LinearLayoutManager that, after each layout and scroll, hands
 * every child and its distance from the centre (in item sizes) to a PostLayoutListener. Only the
 * members the app calls are here.
 */
package com.azoft.carousellayoutmanager;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CarouselLayoutManager extends LinearLayoutManager {

    public interface PostLayoutListener {
        /**
         * itemPositionToCenterDiff is 0 for a child centred in the list, 1 for one a whole item
         * size away, negative before the centre.
         */
        void transformChild(View child, float itemPositionToCenterDiff, int orientation);
    }

    private PostLayoutListener postLayoutListener;

    public CarouselLayoutManager(int orientation) {
        // LinearLayoutManager does not use the context.
        super(null, orientation, false);
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        transformChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        transformChildren();
        return scrolled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        transformChildren();
        return scrolled;
    }

    /**
     * Distance in pixels from the child's centre to the list's centre, along the orientation.
     */
    int offsetFromCenter(View child) {
        if (getOrientation() == HORIZONTAL) {
            float center = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
            return (int) ((getDecoratedLeft(child) + getDecoratedRight(child)) / 2f - center);
        }
        float center = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        return (int) ((getDecoratedTop(child) + getDecoratedBottom(child)) / 2f - center);
    }

    private void transformChildren() {
        if (postLayoutListener == null) return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int size = getOrientation() == HORIZONTAL ? getDecoratedMeasuredWidth(child) : getDecoratedMeasuredHeight(child);
            if (size == 0) continue;
            postLayoutListener.transformChild(child, offsetFromCenter(child) / (float) size, getOrientation());
        }
    }
}
