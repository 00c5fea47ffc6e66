/*
 * Wraps another Detector and feeds it only the centre rectangle of each camera frame, so codes are
 * decoded only inside the on-screen scan window. detect treats the frame data as NV21 and
 * compresses the centre crop to JPEG. It decodes that JPEG back into a Bitmap and builds a new
 * Frame carrying the original rotation. It then returns the delegate's detections unchanged.
 * isOperational reports the delegate's state.
 */
package com.belvanex.xyzapp.app.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ScanAreaCropDetector extends Detector
{
    private Detector delegate;
    /**
     * Size of the scan area in pixels. In detect, areaHeight spans the frame's width and areaWidth
     * its height; for the square area used by the registration dialog this makes no difference.
     */
    private int areaWidth, areaHeight;

    public ScanAreaCropDetector(Detector delegate, int areaWidth, int areaHeight)
    {
        this.delegate = delegate;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
    }

    @Override
    public SparseArray detect(Frame frame)
    {
        // getGrayscaleImageData is passed to YuvImage as NV21, and array() needs the buffer to
        // have an accessible backing array.
        ByteBuffer byteBuffer = frame.getGrayscaleImageData();
        byte[] cameraDateBytes = byteBuffer.array();
        int format = ImageFormat.NV21;
        int cameraW = frame.getMetadata().getWidth(), cameraH = frame.getMetadata().getHeight();
        YuvImage yuvImage = new YuvImage(cameraDateBytes, format, cameraW, cameraH, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // crop to the scanning area in the middle of the frame
        int cropLeft = cameraW / 2 - areaHeight / 2,
            cropTop = cameraH / 2 - areaWidth / 2,
            cropRight = cameraW / 2 + areaHeight / 2,
            cropBottom = cameraH / 2 + areaWidth / 2;

        // Compressing to JPEG at quality 100 is the route used to get a Bitmap of just the crop
        // rectangle.
        yuvImage.compressToJpeg(new Rect(cropLeft, cropTop, cropRight, cropBottom), 100, baos);
        Bitmap cropBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);

        Frame croppedFrame = new Frame.Builder()
                .setBitmap(cropBitmap)
                .setRotation(frame.getMetadata().getRotation())
                .build();

        // Returned positions are relative to the cropped bitmap, not to the full camera frame.
        return delegate.detect(croppedFrame);
    }

    @Override
    public boolean isOperational()
    {
        return delegate.isOperational();
    }
}
