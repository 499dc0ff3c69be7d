/*
 * Stand-in for the audio key SDK's AudioKeyExcep: an audio key error, with its error code.
 */
package drarivia.key.audio.sdk;

public class AudioKeyExcep extends Exception {
	public int code;

	public AudioKeyExcep(int code) {
		super("audio key error 0x" + Integer.toHexString(code));
		this.code = code;
	}
}
