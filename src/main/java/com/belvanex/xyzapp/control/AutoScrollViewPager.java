package com.belvanex.xyzapp.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

/**
 * ViewPager that turns its pages by itself every interval ms once startAutoScroll is called. The
 * page change animation of these automatic turns takes the auto scroll duration factor times as
 * long as a normal one (see ScaledScroller).
 */
public class AutoScrollViewPager extends ViewPager {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    private long interval = 1500;
    private int direction = RIGHT;
    private boolean cycle = true;
    private boolean borderAnimation = true;
    private double autoScrollDurationFactor = 1.0;
    private boolean autoScrolling = false;
    private ScaledScroller scroller;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            if (autoScrolling) {
                handler.postDelayed(this, interval);
            }
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
        installScroller();
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        installScroller();
    }

    /**
     * ViewPager keeps its Scroller private; it is replaced by a ScaledScroller with the same
     * interpolator so that the duration of the automatic turns can be stretched.
     */
    private void installScroller() {
        try {
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scroller = new ScaledScroller(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * LEFT turns to the previous page, RIGHT to the next one.
     */
    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * With cycle, the turn after the last page goes back to the first one (and the other way
     * round); without it, auto scroll stays on the last page.
     */
    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    /**
     * Whether the jump from the last page back to the first one is animated.
     */
    public void setBorderAnimation(boolean borderAnimation) {
        this.borderAnimation = borderAnimation;
    }

    public void setAutoScrollDurationFactor(double factor) {
        this.autoScrollDurationFactor = factor;
    }

    public void startAutoScroll() {
        autoScrolling = true;
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        autoScrolling = false;
        handler.removeCallbacks(scrollTask);
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count <= 1) {
            return;
        }

        int next = direction == LEFT ? getCurrentItem() - 1 : getCurrentItem() + 1;
        if (scroller != null) {
            scroller.setScale(autoScrollDurationFactor);
        }
        if (next < 0) {
            if (cycle) {
                setCurrentItem(count - 1, borderAnimation);
            }
        } else if (next == count) {
            if (cycle) {
                setCurrentItem(0, borderAnimation);
            }
        } else {
            setCurrentItem(next, true);
        }
        // Turns made by the user keep their normal duration.
        if (scroller != null) {
            scroller.setScale(1.0);
        }
    }
}
