/*
 * Static entry point to the audio key device. openDevice stores the context, adjusts audio
 * effects, keeps the screen awake, loads configuration and starts an AudioComm that begins
 * recording. send runs one play-and-record exchange through that AudioComm under the class lock.
 * closeDevice undoes these steps. The static mContext set by openDevice is also used by getP/setP
 * and toastOnUIThread, so those need openDevice first.
 */
package drarivia.key.audio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import drarivia.key.audio.sdk.comm.AudioComm;
import drarivia.key.audio.sdk.config.AudioKeyConfig;
import drarivia.key.audio.sdk.log.L;
import drarivia.key.audio.sdk.log.LogFile;

import java.io.File;
import java.util.Properties;

/**
 * 用于SDK与动态库(.so)对接
 * java部分接口与通讯头文件中接口相一致
 * 
 */
public class AudioKeyDevice {
	/**
	 * SDK版本号
	 */
	public final static String SDK_VERSION = "2015.02.05";
	
	static{
		// Runs once when the class loads and builds a text report of build fields and SDK_VERSION.
		StringBuilder ver = new StringBuilder();
		ver.append("BRAND:").append(Build.BRAND).append("\r\n");
		ver.append("MANUF:").append(Build.MANUFACTURER).append("\r\n");
		ver.append("MODEL:").append(Build.MODEL).append("\r\n");
		ver.append("Android:").append(Build.VERSION.SDK_INT).append(",").append(Build.VERSION.RELEASE).append("\r\n");
		ver.append("ID:").append(Build.ID).append("\r\n");
		ver.append("Incremental:").append(Build.VERSION.INCREMENTAL).append("\r\n");
		
		ver.append("------------------------------------------\r\n");
		ver.append("SDK_VERSION:").append(SDK_VERSION).append("\r\n");
		byte[] data = ver.toString().getBytes();
		File file = new File(Environment.getExternalStorageDirectory(), "FT_AkeySDK_" + SDK_VERSION + ".txt");
		// The file name contains SDK_VERSION, so each version writes its report once, and later
		// loads skip the write.
		if(!file.exists()){
			LogFile.write(file, data, 0, data.length);
		}
	}
	
	public static Context mContext;// getSystemService用到
	private static boolean mIsDeviceOpen = false;// 设备打开标识

	/**
	 * 处理音频相关通讯
	 */
	private static AudioComm mComm;
	/**
	 * 打开和初始化设备
	 * 必须在 {@link #send} 之前调用, 应该在程序启动时调用
	 * @param context
	 * @throws AudioKeyExcep
	 */
	public static void openDevice(Context context) throws AudioKeyExcep {
		// Repeated opens do nothing until closeDevice clears the flag.
		if (mIsDeviceOpen) {
			return;
		}
		log("openDevice()");
		// The context is stored first because the effect, wake-lock, preference and toast code all
		// read mContext.
		mContext = context;
		
		AudioEffectSetting.set(mContext);
		ScreenLockHelper.getInstance(mContext).keepAwake();

		// If AudioComm.onCreate throws, mIsDeviceOpen stays false, so a later openDevice runs the
		// whole setup again.
		AudioKeyConfig.loadProperties(mContext);
		mComm = new AudioComm(mContext);
		mComm.onCreate();

		mIsDeviceOpen = true;
	}

	/**
	 * 关闭和释放设备
	 */
	public static void closeDevice() {
		log("closeDevice()");
		// send reads this flag again after the exchange, so an exchange that fails after close has
		// started returns the not-open code instead of the comm error.
		mIsDeviceOpen = false;
		AudioEffectSetting.restore();
		// If openDevice never ran, mContext is null and a newly built helper has no wake lock, so
		// stopAwake does nothing.
		ScreenLockHelper.getInstance(mContext).stopAwake();
		
		if (mComm != null) {
			mComm.onDestroy();
		}
	}

	/**
	 * 发送数据并获取返回数据
	 * @param sendData 请求数据缓冲区
	 * @param sendLen 请求数据长度
	 * @param recvData 接收数据缓冲区
	 * @param recvLen 接收数据长度，调用时指定为接收数据缓冲区大小
	 * @param timeout 接收超时间隔
	 * @param maxWait 最大等待次数
	 * @return 0表示成功, 其他表示错误码
	 */
	public synchronized static int send(byte[] sendData, int sendLen,
			byte[] recvData, int[] recvLen, int timeout, int maxWait) {
		// Returns a fixed code before touching mComm, which is null until the first open.
		if(!mIsDeviceOpen){
			return 1610813184;
		}
		int ret = 0;
		// A null or empty sendData means a receive-only exchange, which skips focus, volume and
		// player setup.
		if(sendData != null && sendLen > 0){
			ret = mComm.onPreSend();// 如果没有数据要发送, 就不重新设置播放对象
		}
		if (ret == 0) {
			ret = mComm.send(sendData, sendLen, recvData, recvLen, timeout, maxWait);
			// onPostSend runs whatever mComm.send returned, as long as onPreSend succeeded.
			if(sendData != null && sendLen > 0){
				mComm.onPostSend();
			}
		}
		if(ret == 0){
			// recvLen[0] is read only for the log, and success always returns 0.
			int recvlen = (recvLen==null) ? 0 : recvLen[0];
			log("recvLen=" + (recvLen==null ? "NULL" : recvlen));
			return 0;
		}
		return (!mIsDeviceOpen) ? 1610813184 : ret;
	}

	/**
	 * 返回 true 表示 开启了省电模式
	 */
	public static boolean isDeviceMicLowEnergy(){
		// A native result of 0 maps to true.
		return native_method_4() == 0;
	}

	public static void getP(String uName, int[] p){
		if(p == null){
			return ;
		}
		SharedPreferences sp = mContext.getSharedPreferences(uName, Context.MODE_PRIVATE);
		String saved = sp.getString("p", "");
		// A missing key gives "", which splits into one empty element. parseInt then throws, so p
		// stays unchanged. Example: "3,5" into int[3] sets p[0]=3 and p[1]=5 and leaves p[2]. A
		// bad value partway stops parsing, and earlier entries stay written.
		String[] values= saved.split(",");
		if(values != null && values.length > 0){
			try{
				for(int i = 0; i < p.length && i < values.length; i++){
					p[i] = Integer.parseInt(values[i]);
				}
			}catch(Exception e){
			}
		}
	}
	public static void setP(String uName, int[] p){
		if(p == null){
			return ;
		}
		// p[0] seeds the string, so p needs at least one element. Example: {3,5,7} is stored as
		// "3,5,7".
		StringBuffer sb = new StringBuffer( p[0] + "");
		for(int i = 1; i < p.length; i++){
			sb.append(',').append(p[i]);
		}

		SharedPreferences sp = mContext.getSharedPreferences(uName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("p", sb.toString());
		// commit writes synchronously before returning.
		editor.commit();
	}

	private static Toast mToast;
	/**
	 * 调用此方法, 必须先设置好上下文
	 * @param msg
	 */
	public synchronized static void toastOnUIThread(final String msg){
		// Before openDevice sets mContext, the message is dropped silently.
		if( mContext == null) return;
		// Posting to the main looper lets any thread call this, such as the volume code in
		// AudioComm.
		Handler mainThread = new Handler(mContext.getMainLooper());
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				try{
					// One Toast is reused, so a new message replaces the visible text. It is reset
					// to null on error so the next call builds a fresh one.
					if(mToast == null){
						mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
					}

					mToast.setText(msg);
					mToast.show();
				}catch(Exception e){
					e.printStackTrace();
					mToast = null;
				}
			}
		});
	}

	private static void log(String msg){
		L.d("AudioKeyDevice.java", msg);
	}
//=============================================================================================
	public native static int native_method_1(byte[] sendData, int sendLen, int timeout, byte[] recvData, int[] recvLen);
	public native static int native_method_2(Properties pro, byte[] result);
	public native static void native_method_3();
	public native static int native_method_4(); // 0:开启省电模式 1:关闭省电模式
}
