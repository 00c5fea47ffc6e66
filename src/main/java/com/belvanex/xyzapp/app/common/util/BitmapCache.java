package com.belvanex.xyzapp.app.common.util;

import android.graphics.Bitmap;

import java.util.TreeMap;

public class BitmapCache {
	/**
	 * Static and shared process-wide; getBitmaps hands out this live map, not a copy.
	 */
	private static TreeMap<String, Bitmap> bitmaps = new TreeMap<String, Bitmap>();
	private static Bitmap lastBitmap;

	public static TreeMap<String, Bitmap> getBitmaps() {
		return bitmaps;
	}

	public static void putBitmap(String key, Bitmap bitmap) {
		lastBitmap = bitmap;
		bitmaps.put(key, bitmap);

	}

	public static Bitmap getLastBitmap() {
		return lastBitmap;
	}

}
