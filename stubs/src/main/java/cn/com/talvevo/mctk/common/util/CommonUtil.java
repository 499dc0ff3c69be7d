/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): its string
 * helper.
 */
package cn.com.talvevo.mctk.common.util;

public class CommonUtil {

	/** True for null, "" and text of white space only. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
