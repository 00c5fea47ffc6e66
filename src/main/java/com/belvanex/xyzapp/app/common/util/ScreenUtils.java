package com.belvanex.xyzapp.app.common.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {
	public static int getScreenWidthDp(Context context) {
		// Calculate the maximum columns screen can have
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Returns a column count: 1080 px at density 3.0 is 360 dp, giving 2 columns.
		return (int) Math.floor(dm.widthPixels / dm.density / 175.0F);
	}

	public static int getScreenHeightDp(Context context) {
		// Calculate the maximum rows screen can have
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The cast truncates like floor here: 1920 px at density 3.0 gives 2 rows.
		return (int) (dm.heightPixels / dm.density / 240.0F);
	}
}
