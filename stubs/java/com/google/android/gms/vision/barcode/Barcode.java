package com.google.android.gms.vision.barcode;

/**
 * Stand-in for Google Play services vision's Barcode (not served; see
 * com.google.android.gms.vision.Detector): one code found in a frame.
 */
public class Barcode {
    /**
     * The text the code encodes, as read.
     */
    public String rawValue;
}
