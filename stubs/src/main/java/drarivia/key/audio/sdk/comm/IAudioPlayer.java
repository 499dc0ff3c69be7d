/*
 * Stand-in for the audio key SDK's IAudioPlayer: the steps of playing data to the key, as
 * AudioComm calls them.
 */
package drarivia.key.audio.sdk.comm;

import drarivia.key.audio.sdk.AudioKeyExcep;

public interface IAudioPlayer {

	void onCreate() throws AudioKeyExcep;

	void onPrePlay(byte[] playData, int playLen) throws AudioKeyExcep;

	void onPlay(byte[] playData, int playLen) throws AudioKeyExcep;

	void onPostPlay();

	void onPostSend();

	void onDestroy();
}
