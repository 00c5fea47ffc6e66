package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;

/**
 * Stand-in for Google Play services vision's BarcodeDetector (not served; see
 * com.google.android.gms.vision.Detector). It reads the frame's grayscale image with the ZXing
 * decoder (com.google.zxing:core) and reports the code it finds, if any.
 */
public class BarcodeDetector extends Detector<Barcode> {
    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<Barcode>();
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        ByteBuffer gray = frame.getGrayscaleImageData();
        byte[] luminance = new byte[gray.remaining()];
        gray.duplicate().get(luminance);
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            Result result;
            synchronized (reader) {
                result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            }
            Barcode barcode = new Barcode();
            barcode.rawValue = result.getText();
            // Reports at most one code per frame, always under key 0, whereas Play services'
            // BarcodeDetector can report several codes found in the same frame.
            found.append(0, barcode);
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        return found;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
