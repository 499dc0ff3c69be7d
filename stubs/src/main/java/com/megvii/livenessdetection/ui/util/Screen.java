/*
 * Stand-in for the liveness UI's Screen: the display size, read once.
 */
package com.megvii.livenessdetection.ui.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class Screen {
	public static int mWidth;
	public static int mHeight;

	public static void initialize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
	}
}
