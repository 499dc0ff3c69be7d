/*
 * Keeps the music stream at maximum volume and reports headset plug changes to native code. Init
 * stores the application context and AudioManager in static fields, raises the music volume, then
 * registers the headset-plug receiver; Final unregisters it through the same static context, so
 * Init must run first. Each plug-in event raises the volume again and passes AUDIO_STATUS_PLUG_IN
 * to HTCLibJni.SetAudioStatus, and each unplug passes AUDIO_STATUS_PLUG_OUT.
 */
package com.bradevel.htclib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

public class AudioLib 
{
	public static AudioManager am =null;
	public static Context context =null;
	
	public static int audioStatus = HTCLibJni.AUDIO_STATUS_PLUG_OUT;
	
	private static final BroadcastReceiver headSetReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context ctx, Intent in)
		{
			String action = in.getAction();
			if(action.equals(Intent.ACTION_HEADSET_PLUG))
			{
				Log.e("in", "" + in.getExtras().getInt("state"));
				Log.e("in", "" + in.getExtras().getString("name"));
				Log.e("in", "" + in.getExtras().getInt("microphone"));
				// A state extra of 1 means plugged in; the microphone extra only changes the log
				// text, since both branches act the same.
				if(in.getExtras().getInt("state") == 1)
				{
					if(in.getExtras().getInt("microphone") == 1)
					{
						Log.e("in", "this is headset & microphone plugged");
						// Uses the static AudioManager set by Init; flag 0 changes the volume
						// without showing any volume UI.
						am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
						HTCLibJni.SetAudioStatus(HTCLibJni.AUDIO_STATUS_PLUG_IN);
					}
					else
					{
						Log.e("in", "this is headset plugged, but microphone unplugin");
						am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);			
						HTCLibJni.SetAudioStatus(HTCLibJni.AUDIO_STATUS_PLUG_IN);
					}
				}
				else
				{
					if(in.getExtras().getInt("microphone") == 1)
					{
						Log.e("out", "this is headphone unplugged");
						HTCLibJni.SetAudioStatus(HTCLibJni.AUDIO_STATUS_PLUG_OUT);
					}
					else
					{
						Log.e("out", "Audio: headset unplugged!");
						HTCLibJni.SetAudioStatus(HTCLibJni.AUDIO_STATUS_PLUG_OUT);	
					}
				}
				Log.e("in", "SetAudioStatus!");
				Log.e("in", "SetAudioStatus OK!");
			}
		}
	};
	
	public static void Final()
	{
		context.unregisterReceiver(headSetReceiver);
	}
	
	public static void Init(Activity activity)
	{
		// The cast picks the Context overload, so this call does not recurse into itself.
		Init((Context)activity);
	}
	
	public static void Init(Context ctx)
	{
		// The application context is kept so that the receiver registration is not tied to one
		// activity.
		context = ctx.getApplicationContext();
		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		context.registerReceiver(headSetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	/**
	 * Unlike Init, this is an instance method, but it still overwrites the shared static
	 * AudioManager.
	 */
	public void SetVolume(Activity activity)
	{
		am = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}
}
