/*
 * Wraps an audio key device through KeyDeviceWrapper and AudioKeyDevice and passes headset plug
 * events to registered listeners. The expected order is loadLib, then init, then moduleStart and
 * moduleFinish around device work, with getSerialNo allowed only after init succeeded. The plug
 * receiver and the library-loaded flag are static, so all instances share them. On unplug, the
 * receiver closes and resets the device before it notifies the listeners.
 */
package com.ft.key.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cfca.mobile.keydevice.AudioToken;

import com.ft.debug.D;

import drarivia.key.audio.sdk.AudioKeyDevice;
import drarivia.key.audio.sdk.AudioKeyExcep;

import ft.mobile.bank.utils.FTOneKeyTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioKeyApi
{
	private Context mContext;
	private Context mAppContext;
	/**
	 * Shared by all instances; it points at the instance whose init created it.
	 */
	private static BroadcastReceiver receiver;
	public static boolean isLibLoaded = false;
	private boolean isInitialized = false;
	private boolean isSessionOpen = false; //记录是否已经调用过了ModuleStart而且没有调用ModuleFinish
	private static boolean LOG_AUDIO_COMM;
	private List<HeadsetPlugListener> mListeners;
    
    public AudioKeyApi(Context context)
    {
    	mContext = context;
    	mAppContext = context.getApplicationContext();
    	mListeners = new ArrayList<HeadsetPlugListener>();
    }
    
    public void loadLib()
    {
        if(!isLibLoaded)
        {
            // The app-private "ftlib" directory, so the library is loaded from that directory as
            // libAudioKeyApi.so.
            String filePath = mContext.getDir("ftlib", Context.MODE_PRIVATE).getAbsolutePath();
            try 
            {
                // The test flag switches to a lookup by library name instead of an absolute file
                // path.
                if(AudioToken.TEST_AS_LOCAL_APP)
                {
                    System.loadLibrary("audiopass_api");
                }
                else
                {
                    System.load(filePath+File.separator+"libAudioKeyApi.so");
                }
                isLibLoaded = true;
            } 
            catch (Exception | UnsatisfiedLinkError e) 
            {	
                isLibLoaded = false;
                e.printStackTrace();
                System.out.println("libraries file could not found!");
            }   	
        }
    }
    
    public int init() throws AudioKeyExcep
    {
    	log("init() -- enter");
    	int callRet = KeyDeviceWrapper.Initialize();
    	// The receiver is registered even when Initialize fails; only isInitialized depends on the
    	// result.
    	if(receiver == null)
    	{
    		log("init() -- registerReceiver");
    		receiver = new HeadsetPlugBR(this);
    		IntentFilter intFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    		mAppContext.registerReceiver(receiver, intFilter);
    	}
    	if(callRet == 0)
    	{
    		isInitialized = true;
    	}
    	return callRet;
    }
        
	public void release()
	{
		log("release() - enter");
		// Unregisters the shared receiver even if another instance registered it.
		if(receiver != null)
		{
			mAppContext.unregisterReceiver(receiver);
			receiver = null;
		}
		isInitialized = false;
	}
	
	public void addHeadsetPlugListener(HeadsetPlugListener listener)
	{
		if(listener != null)
		{
			// Duplicates are ignored, so each listener is called once per event.
			if(!mListeners.contains(listener))
			{
				log("addHeadsetPlugListener()");
				mListeners.add(listener);
			}
		}
	}
	
	public void deleteHeadsetPlugListener(HeadsetPlugListener listener)
	{
		log("deleteHeadsetPlugListener()");
		// Removing a listener that is not in the list has no effect.
		mListeners.remove(listener);
	}
	
	public void cancel()
	{
		AudioKeyDevice.closeDevice();
	}
	
	public void reset()
	{
		KeyDeviceWrapper.Reset();
	}
	
	private static void log(String str)
	{
		D.d(LOG_AUDIO_COMM, "AudioKeyApi", str);
	}
	
	
    public void moduleStart() throws AudioKeyExcep 
	{
		// The device is opened only if ModuelStart does not throw; the session flag is set after
		// both steps.
		KeyDeviceWrapper.ModuelStart();
		AudioKeyDevice.openDevice(mAppContext);
		isSessionOpen = true;
	}
    
	public void moduleFinish()
	{
		KeyDeviceWrapper.ModuelFinish();
		isSessionOpen = false;
		AudioKeyDevice.closeDevice();
	}
	
	private void checkEnv()
	{
		if(!isInitialized)
    	{
    		// Unchecked, so callers are not forced to handle it; getSerialNo calls this before any
    		// native call.
    		throw new RuntimeException("Api is not initialized.");
    	}
	}

	public String getSerialNo(int keyIndex, int channel) throws AudioKeyExcep
	{
		checkEnv();
		// Native code fills up to 64 bytes and writes the real count into length[0]; for example,
		// a count of 8 gives 16 hex characters.
		byte[] serialNo = new byte[64];
		int[] length = new int[1];
		int callRet = KeyDeviceWrapper.GetDeviceSerial(keyIndex, serialNo, length, channel);
		if (callRet != 0) 
		{
			// Any nonzero native result is wrapped in an exception that carries that code.
			throw new AudioKeyExcep(callRet);
		}
		return FTOneKeyTools.Bytes2HexString(serialNo, length[0]);
	}
	
	private static class HeadsetPlugBR extends BroadcastReceiver
	{
		private AudioKeyApi api;
		
		public HeadsetPlugBR(AudioKeyApi api)
		{
			this.api = api;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		    log("BroadcastReceiver.onReceive() - enter");
			if(api == null)
			{
				return;
			}
			
			// Broadcasts without a state extra are ignored, as are states other than 0 and 1.
			if(!intent.hasExtra("state"))
			{
				return;
			}
			int state = intent.getIntExtra("state", 0);
			if(state == 0) //拔出
			{
				log("BroadcastReceiver.onReceive() - key out");
				// The device is closed and reset before the listeners run.
				api.cancel();
				api.reset();
				log("mListeners.size() = " + api.mListeners.size());
				// Listeners must not add or remove listeners inside a callback, because the list
				// is iterated directly.
				for(HeadsetPlugListener listener : api.mListeners)
				{
					listener.onUnplugged();
				}
			}
			else if(state == 1) //插入
			{
				log("BroadcastReceiver.onReceive() - key in");
				log("mListeners.size() = " + api.mListeners.size());
				for(HeadsetPlugListener listener : api.mListeners)
				{
					listener.onPlugged();
				}
			}
		}

	}
	
	public static interface HeadsetPlugListener
	{
		public void onPlugged();
		public void onUnplugged();
	}
}
