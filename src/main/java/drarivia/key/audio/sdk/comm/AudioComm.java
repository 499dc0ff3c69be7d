/*
 * Runs one request/response exchange over audio. The constructor gets the AudioManager and the
 * shared AudioRecorder, and onCreate starts recording. onPreSend takes audio focus, raises the
 * volume and creates the player on first use. send plays zero-padded data and then records the
 * reply. onPostSend and onDestroy hand back to the player, and onDestroy also releases the
 * recorder, restores the volume and abandons focus. The public static fields are global settings
 * read each time they are used.
 */
package drarivia.key.audio.sdk.comm;

import android.content.Context;
import android.media.AudioManager;

import drarivia.key.audio.sdk.AudioKeyDevice;
import drarivia.key.audio.sdk.AudioKeyExcep;
import drarivia.key.audio.sdk.config.AudioKeyConfig;
import drarivia.key.audio.sdk.log.L;

/**
 * 负责音频播放与录制
 */
public class AudioComm {
	/**
	 * 播放数据尾部附加多余0
	 */
	public static boolean PLAY_DATA_APPEND_0 = true;
	
	/**
	 * 调整音量倍率
	 */
	public static double SET_VOL_FACTOR = 1.0;

	/**
	 * 播放到哪个声道
	 */
	public static int AUDIO_STREAM_TYPE = AudioManager.STREAM_MUSIC ;
	
	/**
	 * Read only when mPlayer is first created in onPreSend.
	 */
	public static int PLAYER_TYPE = 1;


	private IAudioPlayer mPlayer = null;

	private AudioManager mAudioMgr;
	private AudioManager.OnAudioFocusChangeListener mFocusListener;
	private AudioRecorder mRecord = null;
	/**
	 * mOldVolume keeps the volume seen just before the latest setVolume change, and
	 * mSetVolumeTimes counts changes since the last restore.
	 */
	private int mOldVolume;
	private int mSetVolumeTimes = 0;

	public AudioComm(Context context){
		mAudioMgr = (AudioManager) context .getSystemService(Context.AUDIO_SERVICE);
		mRecord = AudioRecorder.getInstance();
		mSetVolumeTimes = 0;
	}

	public void onCreate() throws AudioKeyExcep{
		mRecord.init();
		mRecord.startRecording();
		mRecord.startReadThread();
	}
	public void onDestroy(){
		if(mPlayer != null){
			mPlayer.onDestroy();
		}
		mRecord.release();
		restoreVolume();
		abandonAudioFocus();
	}

	private void setVolume(){
		int curVolume = mAudioMgr.getStreamVolume(AUDIO_STREAM_TYPE);
		int maxVolume = mAudioMgr.getStreamMaxVolume(AUDIO_STREAM_TYPE);
		// The product is truncated. Example: max 15 with factor 1.0 gives 15; with factor 0.8 it
		// gives 12.
		int targetVolume = (int) (maxVolume * SET_VOL_FACTOR);// 调整音量
		log("Volume ==== max:" + maxVolume + ", cur:" + curVolume);
		if (curVolume != targetVolume) {
			int flags = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
			// The toast and the visible volume bar appear only on the second adjustment, and only
			// below max. Other adjustments use the silent flag.
			if(mSetVolumeTimes == 1 && curVolume < maxVolume){ // 第二次要调整音量时，才显示tips
				AudioKeyDevice.toastOnUIThread("为保证通讯速度，请您把媒体音量调到最大");
				log("Volume ---- cur:" + curVolume);
				flags = AudioManager.FLAG_SHOW_UI; // 将强制显示一个系统音量条
			}

			mAudioMgr.setStreamVolume(AUDIO_STREAM_TYPE, targetVolume, flags);
			// Example: the first send changes 5 to 15, the user lowers to 10, and the next send
			// changes 10 to 15, so mOldVolume becomes 10 and restore returns to 10.
			mOldVolume = curVolume;
			mSetVolumeTimes ++;
		}
	}

	/**
	 * 恢复 setVolume 调整前的音量
	 */
	private void restoreVolume(){
		log("Volume ---- restore()");
		// Restores only if setVolume changed the volume, and resets the counter so the next
		// session starts again at the silent first adjustment.
		boolean volumeChanged = mSetVolumeTimes > 0;
		mSetVolumeTimes = 0;
		int curVolume = mAudioMgr.getStreamVolume(AUDIO_STREAM_TYPE);
		if(volumeChanged && mOldVolume != curVolume){
			mAudioMgr.setStreamVolume(AUDIO_STREAM_TYPE, mOldVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
	}

	private void requestAudioFocus(){
		// A new listener is stored on every call, and abandonAudioFocus passes the latest one. The
		// listener only logs losses and does not pause playback.
		mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				if ( focusChange == AudioManager.AUDIOFOCUS_LOSS
						|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
						|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
					log("Loss Audio Focus - " + focusChange);
				}
			}
		};
		int rt = mAudioMgr.requestAudioFocus(mFocusListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (rt == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			log("requestAudioFocus() - GRANTED");
		} else if (rt == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			log("requestAudioFocus() - FAILED");
		}
	}
	private void abandonAudioFocus() {
		log("abandonAudioFocus()");
		mAudioMgr.abandonAudioFocus(mFocusListener);
	}

	/**
	 * 发送前准备: 请求音频焦点, 设置音量, 创建播放对象
	 * 
	 * @return 0表示成功, 其他表示错误码
	 */
	public int onPreSend(){
		// 请求音频焦点
		requestAudioFocus();
		mAudioMgr.unloadSoundEffects();// 清除系统声音池
		
		// 设置音量
		setVolume();

		// 创建播放对象
		if(mPlayer == null){
			// Properties are set before the factory runs so the new player is built with the
			// loaded configuration.
			AudioKeyConfig.setProperties();
			mPlayer = AudioPlayerFactory.createPlayer(PLAYER_TYPE);
			log("CreatePlayer() - type=" + PLAYER_TYPE);
			try {
				mPlayer.onCreate();
			} catch (AudioKeyExcep e) {
				// mPlayer stays assigned even when onCreate fails, so a later onPreSend does not
				// create another player.
				return e.code;
			}
		}
		return  0;
	}
	public void onPostSend(){
		if(mPlayer != null){
			mPlayer.onPostSend();
		}
	}

	public int send(byte[] playData, int playLen, byte[] recvData, int[] recvLen, int timeout, int maxWait){
		if(playData != null&& playLen > 0){
			if(PLAY_DATA_APPEND_0){ // 播放后面补4K 0
				int padLen = 1024 * 4; // play data +4K
				// Only playLen bytes are copied into a new array, so the caller's buffer is
				// untouched. Example: playLen 1000 becomes 5120.
				byte[] play = new byte[playLen + padLen];
				System.arraycopy(playData, 0, play, 0, playLen);
				playData = play;
				playLen += padLen;
			}
			try {
				// The hooks run in this fixed order. Each player decides what pre, play and post
				// do.
				mPlayer.onPrePlay(playData, playLen);
				mPlayer.onPlay(playData, playLen);
				mPlayer.onPostPlay();

			} catch (AudioKeyExcep e) {
				e.printStackTrace();
				return e.code;
			}
		}

		if(recvData != null && recvLen != null){
			try {
				// The recorder is set up and restarted before every receive, and recv fills
				// recvData and sets recvLen[0].
				mRecord.init();
				mRecord.startRecording();
				mRecord.startReadThread();
				mRecord.recv(recvData, recvLen, timeout, maxWait);

			} catch (AudioKeyExcep e) {
				e.printStackTrace();
				return e.code;
			}
		}else{
			log("send() - don't record.");
			// Without a receive buffer, this error is returned even if playback succeeded.
			return 1610809856;
		}
		return 0;
	}

	private static void log(String msg){
		L.d(AudioComm.class.getSimpleName(), msg);
	}
}
