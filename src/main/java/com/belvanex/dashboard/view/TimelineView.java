/*
 * Draws a horizontal line through the vertical centre of the padded area, then a marker centred on
 * it, so the marker sits on top of the line. The setters only store a colour or icon and
 * invalidate, and onDraw reads all three on each pass, so they may be called in any order.
 */
package com.belvanex.dashboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * One step of a horizontal timeline: a line across the whole width with a round marker in the
 * middle. The marker is a filled circle until an icon is set, and both take their own tint.
 */
public class TimelineView extends View {

    private Drawable markerIcon;
    private int markerTintColor = 0xFF9E9E9E;
    private int lineTintColor = 0xFF9E9E9E;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TimelineView(Context context) {
        super(context);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMarkerIcon(Drawable markerIcon) {
        // mutate gives this view its own drawable state, so the colour filter set in onDraw does
        // not tint other uses of the same resource.
        this.markerIcon = markerIcon == null ? null : markerIcon.mutate();
        invalidate();
    }

    public void setMarkerTintColor(int markerTintColor) {
        this.markerTintColor = markerTintColor;
        invalidate();
    }

    public void setLineTintColor(int lineTintColor) {
        this.lineTintColor = lineTintColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        // The marker's diameter is half the shorter content side: content of 150 by 96 px gives
        // radius 24.
        float radius = Math.min(width, height) / 4f;

        paint.setColor(lineTintColor);
        // The line is a quarter of the radius thick, but at least 2 px: radius 24 gives 6, and
        // radius 4 gives 2.
        paint.setStrokeWidth(Math.max(2f, radius / 4f));
        canvas.drawLine(getPaddingLeft(), centerY, getPaddingLeft() + width, centerY, paint);

        if (markerIcon != null) {
            // SRC_IN keeps the icon's shape and paints all of it in the marker colour.
            markerIcon.setColorFilter(markerTintColor, PorterDuff.Mode.SRC_IN);
            markerIcon.setBounds((int) (centerX - radius), (int) (centerY - radius),
                    (int) (centerX + radius), (int) (centerY + radius));
            markerIcon.draw(canvas);
        } else {
            // The line shares this Paint, so the colour is set again before the circle; the
            // Paint's default fill style makes the circle a solid disc.
            paint.setColor(markerTintColor);
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }
}
