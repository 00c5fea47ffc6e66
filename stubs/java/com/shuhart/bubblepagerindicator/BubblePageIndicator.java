/*
 * Stand-in for BubblePageIndicator of com.shuhart:bubblepagerindicator, which Maven Central does
 * not serve: a plain view that draws one dot per ViewPager page, at most onSurfaceCount of them,
 * the current page filled. When more pages lie beyond an edge, the risingCount dots at that edge
 * get smaller. Only the members the app calls are here.
 */
package com.shuhart.bubblepagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class BubblePageIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;
    private int onSurfaceCount = 5;
    private int risingCount = 2;
    private int fillColor = Color.WHITE;
    private int pageColor = Color.GRAY;
    private float radius;
    private float marginBetweenCircles;

    public BubblePageIndicator(Context context) {
        this(context, null);
    }

    public BubblePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * context.getResources().getDisplayMetrics().density;
        marginBetweenCircles = 2 * radius;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        currentPage = viewPager.getCurrentItem();
        // Only page selection is followed, so the dots move once a swipe settles; the library's
        // indicator also tracks the scroll while a page is being dragged.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                BubblePageIndicator.this.onPageSelected(position);
            }
        });
        requestLayout();
        invalidate();
    }

    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    public void setOnSurfaceCount(int onSurfaceCount) {
        this.onSurfaceCount = onSurfaceCount;
        requestLayout();
        invalidate();
    }

    public void setRisingCount(int risingCount) {
        this.risingCount = risingCount;
        invalidate();
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        invalidate();
    }

    public void setPageColor(int pageColor) {
        this.pageColor = pageColor;
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setMarginBetweenCircles(float marginBetweenCircles) {
        this.marginBetweenCircles = marginBetweenCircles;
        requestLayout();
        invalidate();
    }

    private int pageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) return 0;
        return viewPager.getAdapter().getCount();
    }

    private int visibleCount() {
        return Math.min(pageCount(), onSurfaceCount);
    }

    private float dotsWidth(int count) {
        return count <= 0 ? 0 : count * 2 * radius + (count - 1) * marginBetweenCircles;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(dotsWidth(visibleCount())) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        int visible = visibleCount();
        if (visible == 0) return;

        // The window of shown pages follows the current page and keeps it near the middle.
        int first = Math.max(0, Math.min(currentPage - visible / 2, count - visible));
        int last = first + visible - 1;

        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - dotsWidth(visible)) / 2;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < visible; i++) {
            int page = first + i;
            float scale = 1;
            if (first > 0 && i < risingCount) {
                scale = (i + 1f) / (risingCount + 1f);
            } else if (last < count - 1 && visible - 1 - i < risingCount) {
                scale = (visible - i) / (risingCount + 1f);
            }
            paint.setColor(page == currentPage ? fillColor : pageColor);
            float centerX = left + radius + i * (2 * radius + marginBetweenCircles);
            canvas.drawCircle(centerX, centerY, radius * scale, paint);
        }
    }
}
