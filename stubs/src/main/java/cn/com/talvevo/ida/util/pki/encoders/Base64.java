/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): standard
 * Base64 (no line breaks), done by Bouncy Castle's encoder. Decoding skips white space.
 */
package cn.com.talvevo.ida.util.pki.encoders;

public class Base64 {

	public static byte[] encode(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.encode(data);
	}

	public static byte[] decode(String data) {
		return org.bouncycastle.util.encoders.Base64.decode(data);
	}

	public static byte[] decode(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.decode(data);
	}
}
