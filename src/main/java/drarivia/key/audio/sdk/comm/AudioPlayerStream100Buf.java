/*
 * Singleton IAudioPlayer built on a streaming AudioTrack with a buffer of at least 100 KiB. The
 * track is created in onCreate and kept across sends. play starts the track and writes the payload
 * in buffer-sized chunks, and onPostPlay stops it. Only onDestroy releases the track, because
 * onPostSend does nothing.
 */
package drarivia.key.audio.sdk.comm;

import android.media.AudioFormat;
import android.media.AudioTrack;

import drarivia.key.audio.sdk.AudioKeyExcep;
import drarivia.key.audio.sdk.log.L;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class AudioPlayerStream100Buf implements IAudioPlayer{
	public static int RATE = 44100;
	public static int CHANNEL = AudioFormat.CHANNEL_OUT_STEREO; // 立体声
	public static int FORMAT = AudioFormat.ENCODING_PCM_8BIT;
	public static int MODE = AudioTrack.MODE_STREAM;


	private AudioTrack mAudioTrack;
	// 播放数据
	private byte[] mPlayData;
	private int mPlayDataLen;
	
	private int mBufSize;


	private static AudioPlayerStream100Buf instance;
	public synchronized static AudioPlayerStream100Buf getInstance(){
		if(instance == null){
			instance = new AudioPlayerStream100Buf();
		}
		return instance;
	}
	private AudioPlayerStream100Buf(){
	}

	@Override
	public void onCreate() throws AudioKeyExcep {
		init();
	}
	@Override
	public void onPrePlay(byte[] playData, int playLen) throws AudioKeyExcep {
		init();
	}
	@Override
	public void onPlay(byte[] playData, int playLen) throws AudioKeyExcep {
		play(playData, playLen);
	}

	@Override
	public void onPostPlay() {
		// For a streaming track, stop lets the data already written finish playing.
		stopPlaying();
	}

	@Override
	public void onPostSend() {
	}
	@Override
	public void onDestroy(){
		release();
	}
	
	public void init() throws AudioKeyExcep{
		if(mAudioTrack == null){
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
		// Example: a minimum of 7000 gives 102400 bytes.
		mBufSize = Math.max(minBufSize, 100 * 1024);

		mAudioTrack = new AudioTrack(AudioComm.AUDIO_STREAM_TYPE,
							rate, channelConfig, format, mBufSize, MODE);
		// Any state other than fully initialized is treated as failure, and the track is released.
		if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			release();
			throw new AudioKeyExcep(1610809601);
		}
	}
	public synchronized void release() {
		log("release() - null ? " + (mAudioTrack == null) );
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
	
	public void startPlaying() throws AudioKeyExcep{
		init();
		// Playback starts before any write. If the state is still not playing after play(), the
		// start error code is thrown.
		if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			mAudioTrack.play();
			if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				throw new AudioKeyExcep(1610809602);
			}
		}
	}
	public void stopPlaying(){
		// Requires mAudioTrack to be non-null.
		if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			mAudioTrack.stop();
		}
	}
	public synchronized int play(byte[] playData, int playLen) throws AudioKeyExcep{
		if(playLen == 0){
			return 0;
		}
		log("play() - enter : bufSize=" + mBufSize + ",len=" + playLen);
		mPlayData = playData;
		mPlayDataLen = playLen;

		startPlaying();
	    try {
		    ByteArrayInputStream stream = new ByteArrayInputStream(mPlayData, 0, mPlayDataLen);
			try {
				// Chunks match mBufSize. Example: a 250000-byte payload is written as 102400,
				// 102400 and 45200, and a padded 5120-byte payload goes in one write.
				byte[] buf = new byte[mBufSize];
				while(true){
					// read returns -1 once the stream is exhausted, which ends the loop.
					int len = stream.read(buf);
					if (len <= 0) {
						break;
					}
					log("play() - write : len=" + len);
					// In stream mode this write blocks until the chunk is queued.
					int ret = mAudioTrack.write(buf, 0, len);
					log("play() - write : return=" + ret);
					if (ret < 0) {
						throw new AudioKeyExcep(1610809603);
					}
				}

			} finally {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	    } catch (Exception e) {
	    	// Every failure, including the AudioKeyExcep thrown inside the loop, is rethrown as
	    	// the write error code.
	    	throw new AudioKeyExcep(1610809603);
	    }
		return 0;
	}

	private static void log(String msg) {
		L.d( "AudioPlayer", msg);
	}

}
