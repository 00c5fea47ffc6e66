/*
 * Keeps bitmaps in one static map sorted by key; putBitmap replaces any bitmap already stored
 * under that key.
 */
package com.belvanex.xyzapp.app.common.util;

import android.graphics.Bitmap;

import java.util.TreeMap;

public class BitmapCache {
	private static TreeMap<String, Bitmap> bitmaps = new TreeMap<String, Bitmap>();

	public static TreeMap<String, Bitmap> getBitmaps() {
		return bitmaps;
	}

	public static void putBitmap(String key, Bitmap bitmap) {
		bitmaps.put(key, bitmap);

	}

}
