/*
 * Replacement for the vendor certificate and crypto SDK (no published build is used): hex text as
 * bytes (lower case), done by Bouncy Castle's encoder.
 */
package cn.com.talvevo.ida.util.pki.encoders;

public class Hex {

	public static byte[] encode(byte[] data) {
		return org.bouncycastle.util.encoders.Hex.encode(data);
	}

	public static byte[] decode(String data) {
		return org.bouncycastle.util.encoders.Hex.decode(data);
	}
}
