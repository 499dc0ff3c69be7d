/*
 * Stand-in for the audio key SDK's AudioRecorder, which records the key's answer from the
 * microphone line and decodes it. There is no key device here: nothing is recorded, and recv
 * fails with the SDK's "device not open" code (0x60030F00, as AudioKeyDevice.send returns it).
 */
package drarivia.key.audio.sdk.comm;

import drarivia.key.audio.sdk.AudioKeyExcep;

public class AudioRecorder {

	private static final int DEVICE_NOT_OPEN = 1610813184;

	private static AudioRecorder instance;

	public static synchronized AudioRecorder getInstance() {
		if (instance == null) {
			instance = new AudioRecorder();
		}
		return instance;
	}

	private AudioRecorder() {
	}

	public void init() {
	}

	public void startRecording() {
	}

	public void startReadThread() {
	}

	/**
	 * @throws AudioKeyExcep always: no key answers
	 */
	public void recv(byte[] recvData, int[] recvLen, int timeout, int maxWait) throws AudioKeyExcep {
		throw new AudioKeyExcep(DEVICE_NOT_OPEN);
	}

	public void release() {
	}
}
