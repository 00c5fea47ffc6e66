package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Google Play services vision's CameraSource (not served; see Detector). There is no
 * camera here: a test or the start harness plays the camera and hands preview frames (NV21) to
 * every started source with deliverPreviewFrame. Each source passes them to its detector on its
 * own detection thread, like the real one; a frame that comes while the detector is busy is
 * dropped.
 */
public class CameraSource {
    private static final List<CameraSource> started = new CopyOnWriteArrayList<CameraSource>();

    private final Detector<?> detector;
    private boolean autoFocus;
    private int previewWidth = 1024;
    private int previewHeight = 768;
    private ExecutorService detectionThread;
    private volatile boolean busy;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /**
     * The camera's side: a preview frame in NV21 format reaches every started source.
     */
    public static void deliverPreviewFrame(byte[] nv21, int width, int height) {
        for (CameraSource source : started) {
            source.receivePreviewFrame(nv21, width, height);
        }
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (this) {
            if (detectionThread == null) {
                detectionThread = Executors.newSingleThreadExecutor();
                started.add(this);
            }
        }
        return this;
    }

    public void stop() {
        synchronized (this) {
            started.remove(this);
            if (detectionThread != null) {
                detectionThread.shutdownNow();
                detectionThread = null;
            }
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    private synchronized void receivePreviewFrame(byte[] nv21, int width, int height) {
        if (detectionThread == null || busy) {
            return;
        }
        busy = true;
        final Frame frame = new Frame.Builder()
                .setImageData(ByteBuffer.wrap(nv21), width, height, ImageFormat.NV21)
                .build();
        detectionThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    detector.receiveFrame(frame);
                } finally {
                    busy = false;
                }
            }
        });
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            source.autoFocus = enabled;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.previewWidth = width;
            source.previewHeight = height;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
