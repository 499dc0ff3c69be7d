/*
 * Stand-in for the audio key library's debug log D: writes to logcat when enabled.
 */
package com.ft.debug;

import android.util.Log;

public class D {

	public static void d(boolean enabled, String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}
}
