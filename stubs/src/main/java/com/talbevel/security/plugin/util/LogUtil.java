/*
 * Stand-in for the mobile token plugin's LogUtil: its debug log switch.
 */
package com.talbevel.security.plugin.util;

public class LogUtil {

	/** Nothing here logs, so the switch is not kept. */
	public static void setDebug(boolean debug) {
	}
}
