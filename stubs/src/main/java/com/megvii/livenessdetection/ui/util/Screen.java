/*
 * Stand-in for the liveness UI's Screen: the display width, read once.
 */
package com.megvii.livenessdetection.ui.util;

import android.content.Context;

public class Screen {
	public static int mWidth;

	public static void initialize(Context context) {
		mWidth = context.getResources().getDisplayMetrics().widthPixels;
	}
}
