/*
 * Stand-in for the audio key library's FTOneKeyTools: the byte-to-hex helper it uses.
 */
package ft.mobile.bank.utils;

public class FTOneKeyTools {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * @return the first len bytes of b as upper-case hex, two digits a byte
	 */
	public static String Bytes2HexString(byte[] b, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++) {
			sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
		}
		return sb.toString();
	}
}
