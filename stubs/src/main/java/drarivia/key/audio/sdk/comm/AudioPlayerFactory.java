/*
 * Stand-in for the audio key SDK's AudioPlayerFactory: picks one of the SDK's two players.
 */
package drarivia.key.audio.sdk.comm;

public class AudioPlayerFactory {

	/**
	 * @param type 1 for the streaming player (AudioPlayerStream100Buf); any other value for the
	 *             static one (AudioPlayerStatic)
	 */
	public static IAudioPlayer createPlayer(int type) {
		if (type == 1) {
			return AudioPlayerStream100Buf.getInstance();
		}
		return AudioPlayerStatic.getInstance();
	}
}
