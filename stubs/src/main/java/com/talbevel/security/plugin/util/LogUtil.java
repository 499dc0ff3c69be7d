/*
 * Stand-in for the mobile token plugin's LogUtil: its debug log switch.
 */
package com.talbevel.security.plugin.util;

public class LogUtil {
	public static boolean debug;

	public static void setDebug(boolean debug) {
		LogUtil.debug = debug;
	}
}
