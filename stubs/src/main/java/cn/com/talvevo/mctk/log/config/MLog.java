/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): its logger,
 * writing to android.util.Log.
 */
package cn.com.talvevo.mctk.log.config;

import android.util.Log;

public class MLog {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
