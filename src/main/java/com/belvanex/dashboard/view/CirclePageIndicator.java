/*
 * Draws page dots for the ViewPager passed to setViewPager, which also registers this view as that
 * pager's page-change listener. The page count is read from the pager's adapter on every measure
 * and draw, giving one dot per page. onPageSelected stores the new index and redraws, so that dot
 * is filled and the rest are outlined. With no pager or no adapter the count is zero, so the view
 * measures to just its padding plus the dot height and draws nothing.
 */
package com.belvanex.dashboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page; the current page's dot is filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private int currentPage;
    private final float radius;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 4 dp in pixels: at density 2 it is 8 px, and the outline stroke is a third
        // of that.
        radius = 4 * context.getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFF757575);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(radius / 3);
        strokePaint.setColor(0xFF757575);
    }

    public void setViewPager(ViewPager viewPager) {
        // Unhooks from the pager bound before, so its page changes no longer move these dots.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        // The argument must not be null, because it is dereferenced at once.
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        // The dot count may differ from before, so the size is measured again as well as redrawn.
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null)
            return 0;
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Dots and gaps are each one diameter wide: with 3 pages and radius 8, 3*16 + 2*16 = 80
        // px, plus padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius * 2);
        // Adds twice the stroke width to one diameter, so the outline drawn around the dot edge is
        // not clipped at the top or bottom.
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + strokePaint.getStrokeWidth() * 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0)
            return;

        // The dots are centred, each a diameter apart.
        float rowWidth = count * 2 * radius + (count - 1) * radius * 2;
        // This is the first dot's centre: in a 100 px wide view with the 80 px row above, (100 -
        // 80) / 2 + 8 = 18.
        float startX = (getWidth() - rowWidth) / 2f + radius;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // Centres are 4 radii apart, one dot plus one gap: 18, 50, 82.
            float centerX = startX + i * radius * 4;
            canvas.drawCircle(centerX, centerY, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only the selected index is kept; scroll offsets and scroll state are ignored, so the
        // fill jumps and does not slide.
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
