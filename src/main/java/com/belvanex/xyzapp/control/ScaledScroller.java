/*
 * Stretches or shrinks the duration of each scroll passed to startScroll by a settable factor,
 * leaving start point, distance and interpolator unchanged; the default 1.0 keeps durations as
 * given.
 */
package com.belvanex.xyzapp.control;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScaledScroller extends Scroller {
    private double scale = 1.0;
    
    public ScaledScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScale(double scale) {
        this.scale = scale;
    }
    
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The cast truncates toward zero, so a 250 ms scroll lasts 625 ms at scale 2.5, and drops
        // to 0 ms at scale 0.001.
        super.startScroll(startX, startY, dx, dy, (int) (duration * scale));
    }

}
