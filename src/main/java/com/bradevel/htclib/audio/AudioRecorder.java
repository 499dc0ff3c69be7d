/*
 * Wraps one AudioRecord that captures 16-bit mono PCM from the microphone at 44100 Hz. init
 * creates the recorder and must come first. start, read and stop check its state and do nothing
 * when it is missing or in the wrong state. destroy stops, releases and drops it, so init is
 * needed again.
 */
package com.bradevel.htclib.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioRecorder {
    // 日志文件标签
    private static final String TAG = "MY_LOG_TAG-AudioRecorder"; 
    //音频输入-麦克风
    private static final int audioSource = MediaRecorder.AudioSource.MIC;
    //录音的采样频率
    private static final int frequency = 44100;
    //录音的声道，单声道
    private static final int channelconfig = AudioFormat.CHANNEL_IN_MONO;
    //量化的精度
    private static final int encoding = AudioFormat.ENCODING_PCM_16BIT;
   
	private AudioRecord mAudioRecord = null;
	private int recBufferSize =0;
	
    public AudioRecorder(){
    }
    
    public int init(){
    	// 获得音频需要的缓冲区的大小
    	this.recBufferSize = AudioRecord.getMinBufferSize(frequency,channelconfig, encoding)*2;
    	Log.i(TAG,"recBufferSize:"+recBufferSize);
    	// 创建AudioRecord对象
        this.mAudioRecord = new AudioRecord(audioSource, frequency, channelconfig, encoding, recBufferSize);
        if(this.mAudioRecord.getRecordingState()==AudioRecord.RECORDSTATE_STOPPED){
        	Log.i(TAG,"record state is stop!");       	
        }
        Log.i(TAG,"recBufferSize is " + this.recBufferSize);
        return this.recBufferSize;
    }

    /**
     * Returns the bytes read into audiodata, or 0 when there is no recorder, it is not recording,
     * or AudioRecord reports an error code.
     */
    public int read(byte[] audiodata,int bufsize) {
    	int len = 0;
    	if(this.mAudioRecord==null){
    		return 0;
    	}

    	if(this.mAudioRecord.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING){
    		len = this.mAudioRecord.read(audiodata, 0, bufsize);
    	}
    	if(len < 0) len = 0;
		return len;
    }
    
    public void start(){
    	if(this.mAudioRecord==null){
    		return ;
    	}
    	// startRecording runs only from the stopped state, so a repeated start does nothing.
    	if(this.mAudioRecord.getRecordingState()==AudioRecord.RECORDSTATE_STOPPED){
    		this.mAudioRecord.startRecording();//开始录音
        }
    }
    
    public void stop(){
    	if(this.mAudioRecord==null){
    		return ;
    	}
    	if(this.mAudioRecord.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING){
    		this.mAudioRecord.stop();
        }
    }
    
    /**
     * Unlike stop, this calls stop without a state check before release; afterwards start, read
     * and stop return early until init runs again.
     */
    public void destroy(){
    	if(null != this.mAudioRecord){
            
    		this.mAudioRecord.stop();
        	Log.i(TAG, "record stop ok!");
        	
            this.mAudioRecord.release();//释放资源
            Log.i(TAG, "record release ok!");
            this.mAudioRecord = null;
        }
    }

}
