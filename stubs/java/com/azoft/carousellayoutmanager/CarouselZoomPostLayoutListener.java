/*
 * Stand-in for CarouselZoomPostLayoutListener of com.azoft.carousellayoutmanager:carousel, which
 * Maven Central does not serve: shows the centred item at full size and shrinks the others by
 * their distance from the centre.
 */
package com.azoft.carousellayoutmanager;

import android.view.View;

public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    @Override
    public void transformChild(View child, float itemPositionToCenterDiff, int orientation) {
        // One item away gives 0.75, two give 0.6, and so on towards 0.
        float scale = 1f / (1f + Math.abs(itemPositionToCenterDiff) / 3f);
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
