/*
 * Stand-in for the audio key's native interface KeyDeviceWrapper (over libAudioKeyApi.so). The
 * library and the device are not here: the calls that answer a code answer the audio key SDK's
 * "device not open" code (0x60030F00), and the others do nothing.
 */
package com.ft.key.audio;

public class KeyDeviceWrapper {

	private static final int DEVICE_NOT_OPEN = 1610813184;

	/**
	 * @return 0 when ready; here always the "device not open" code
	 */
	public static int Initialize() {
		return DEVICE_NOT_OPEN;
	}

	public static void Reset() {
	}

	public static void ModuelStart() {
	}

	public static void ModuelFinish() {
	}

	/**
	 * @return 0 when serialNo holds len[0] bytes of the serial number; here always the "device not
	 *         open" code
	 */
	public static int GetDeviceSerial(int keyIndex, byte[] serialNo, int[] len, int channel) {
		return DEVICE_NOT_OPEN;
	}
}
