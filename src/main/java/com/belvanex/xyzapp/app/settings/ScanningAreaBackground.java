/*
 * A view that dims its whole area with translucent black and leaves a clear 210dp square at its
 * centre. The square is the same size that ProductRegistrationDialog uses to crop camera frames,
 * marking the area where codes are read. On each draw, the overlay is painted into a separate ARGB
 * bitmap, and the square is erased there with a CLEAR paint. That bitmap is then drawn onto the
 * view's canvas, so the erase cuts through the overlay only. onMeasure stores the size that the
 * bitmap is allocated with.
 */
package com.belvanex.xyzapp.app.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.belvanex.xyzapp.app.R;

public class ScanningAreaBackground extends View
{
    /**
     * A new bitmap and canvas are allocated on every onDraw call.
     */
    private Bitmap maskBitmap;
    private Canvas maskCanvas;
    private Paint bitmapPaint;
    private Paint clearPaint;
    private Paint overlayPaint;
    private int viewWidth, viewHeight;

    public ScanningAreaBackground(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        bitmapPaint = new Paint();
        clearPaint = new Paint();
        overlayPaint = new Paint();

        initPaints();
    }

    private void initPaints()
    {
        // With the CLEAR transfer mode, the colour is irrelevant: every pixel it covers becomes
        // fully transparent.
        clearPaint.setColor(getResources().getColor(android.R.color.transparent));
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        overlayPaint.setColor(getResources().getColor(R.color.black));
        // An alpha of 80 out of 255 gives about 31% opacity.
        overlayPaint.setAlpha(80);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int screenW = getWidth(), screenH = getHeight();

        Point screenCenter = new Point(screenW / 2, screenH / 2);
        // At density 2.0 this is 420 px. On a 1080x1920 view, the centre is (540,960), and the
        // clear square spans left 330, top 750, right 750, bottom 1170.
        int w = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getResources().getDisplayMetrics());
        int h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getResources().getDisplayMetrics());
        int scannedAreaLeft = screenCenter.x - w / 2, scannedAreaTop = screenCenter.y - h / 2;
        int scannedAreaRight = screenCenter.x + w / 2, scannedAreaBottom = screenCenter.y + h / 2;

        // Sized from the values stored in onMeasure, while the overlay rectangle below uses
        // getWidth/getHeight.
        maskBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(maskBitmap);
        maskCanvas.drawRect(0, 0, screenW, screenH, overlayPaint);
        maskCanvas.drawRect(scannedAreaLeft, scannedAreaTop, scannedAreaRight, scannedAreaBottom, clearPaint);
        canvas.drawBitmap(maskBitmap, 0, 0, bitmapPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The raw spec sizes are stored whatever the measure mode. super.onMeasure then runs and
        // sets the measured dimension again by View's default rules, so its result is the one that
        // stands.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
