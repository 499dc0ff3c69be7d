/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): byte array
 * helpers, done by Bouncy Castle's Arrays.
 */
package cn.com.talvevo.ida.util.pki.util;

import org.bouncycastle.util.Arrays;

public class ArraysUtil {

	public static byte[] copyOfRange(byte[] data, int from, int to) {
		return Arrays.copyOfRange(data, from, to);
	}

	public static byte[] concat(byte[] a, byte[] b) {
		return Arrays.concatenate(a, b);
	}
}
