package com.belvanex.xyzapp.app.common.util;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

public class BitmapMemoryCache implements ImageLoader.ImageCache {
	@Override
	public Bitmap getBitmap(String key) {
		// Looked up under the name putBitmap stores it by.
		return BitmapCache.getBitmaps().get(key.substring(9));
	}

	@Override
	public void putBitmap(String key, Bitmap bitmap) {
		// Drop the fixed-length prefix of the cache key.
		key = key.substring(9);
		// So keys must be at least 9 characters; "abcdefghiXYZ" is stored under "XYZ".
		BitmapCache.putBitmap(key, bitmap);
	}
}
