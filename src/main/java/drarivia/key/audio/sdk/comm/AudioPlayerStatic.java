/*
 * Singleton IAudioPlayer built on a static-mode AudioTrack: 44.1 kHz, stereo, 8-bit. onPrePlay
 * builds a track with a buffer large enough for the whole payload, and onPlay writes it once and
 * starts playback. onPostSend and onDestroy release the track, so each send gets a new track.
 */
package drarivia.key.audio.sdk.comm;

import android.media.AudioFormat;
import android.media.AudioTrack;

import drarivia.key.audio.sdk.AudioKeyExcep;
import drarivia.key.audio.sdk.log.L;

public class AudioPlayerStatic implements IAudioPlayer{
	public static int RATE = 44100;
	public static int CHANNEL = AudioFormat.CHANNEL_OUT_STEREO; // 立体声
	public static int FORMAT = AudioFormat.ENCODING_PCM_8BIT;

	public static int MODE = AudioTrack.MODE_STATIC;


	private AudioTrack mAudioTrack;
	// 播放数据
	private byte[] mPlayData;
	private int mPlayDataLen;
	
	private int mBufSize;


	private static AudioPlayerStatic instance;
	public synchronized static AudioPlayerStatic getInstance(){
		if(instance == null){
			instance = new AudioPlayerStatic();
		}
		return instance;
	}
	private AudioPlayerStatic(){
	}

	@Override
	public void onCreate(){

	}
	@Override
	public void onPrePlay(byte[] playData, int playLen) throws AudioKeyExcep {
		// Builds a track only when none exists, sized from playLen.
		init(playLen);
	}
	@Override
	public void onPlay(byte[] playData, int playLen) throws AudioKeyExcep {
		play(playData, playLen);
	}

	@Override
	public void onPostPlay() {

	}

	@Override
	public void onPostSend() {
		// Releasing after every send makes the next onPrePlay build a track for the new payload
		// size.
		release();
	}
	@Override
	public void onDestroy(){
		release();
	}

	public void init(int playLen) throws AudioKeyExcep{
		if(mAudioTrack == null){
			// Must be set before initTrack, which sizes the buffer from mPlayDataLen.
			this.mPlayDataLen = playLen;
			initTrack();
		}
	}
	private void initTrack() throws AudioKeyExcep{
		initTrack(RATE, CHANNEL, FORMAT);
	}
	
	private synchronized void initTrack(int rate, int channelConfig, int format) throws AudioKeyExcep{
		int minBufSize = AudioTrack.getMinBufferSize(rate, channelConfig, format);
		if (minBufSize < 0) {
			throw new AudioKeyExcep(1610809601);
		}
		log("getMinBufferSize()=" + minBufSize);
		// A static track must hold all the data. Example: min 7000 with payload 5120 gives 7000;
		// payload 20000 gives 20000.
		mBufSize = Math.max(minBufSize, mPlayDataLen);

		mAudioTrack = new AudioTrack(AudioComm.AUDIO_STREAM_TYPE,
							rate, channelConfig, format, mBufSize, MODE);
		// A track that failed to build is released and reported with the init error code.
		if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
			release();
			throw new AudioKeyExcep(1610809601);
		}
	}
	public synchronized void release() {
		log("release() - null ? " + (mAudioTrack == null) );
		if (mAudioTrack != null) {
			// pause() throws on a track that is not initialized (a failed build, or no data written yet).
			if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				mAudioTrack.pause();
			}
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
	
	/**
	 * Requires mAudioTrack to be non-null. The IAudioPlayer hooks here do not call it.
	 */
	public void stopPlaying(){
		if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			mAudioTrack.stop();
		}
	}
	public synchronized int play(byte[] playData, int playLen) throws AudioKeyExcep{
		// A zero length returns without writing or starting playback.
		if(playLen == 0){
			return 0;
		}
		log("play() - enter : bufSize=" + mBufSize + ",len=" + playLen);
		mPlayData = playData;
		mPlayDataLen = playLen;
	    try {
	    	log("play() - write : len=" + mPlayDataLen);
			// The whole payload is written into the static buffer before play starts at its
			// beginning. Any exception, including the one thrown for a negative write result,
			// becomes the same write error code.
			int ret = mAudioTrack.write(mPlayData, 0, mPlayDataLen);
			log("play() - write : return=" + ret);
			if(ret < 0){
				throw new AudioKeyExcep(1610809603);
			}
			mAudioTrack.play();
			log("play() - end.");
	    } catch (Exception e) {
	    	throw new AudioKeyExcep(1610809603);
	    }
		return 0;
	}

	private static void log(String msg) {
		L.d( "AudioPlayer", msg);
	}

}
