/*
 * Java bridge to native code, loaded once when the class is first initialized. It forwards a
 * log-file path, the package name and audio status codes 0 to 3 to native code. SetPackage also
 * makes sure an app files directory exists on the last storage volume.
 */
package com.bradevel.htclib;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class HTCLibJni
{
    static  
    {  
    	// HHsdk is loaded before HTCLib; a load failure throws during class initialization.
    	System.loadLibrary("HHsdk");
    	System.loadLibrary("HTCLib");
    }  
    
	public static final int AUDIO_STATUS_PLUG_OUT = 0;
	public static final int AUDIO_STATUS_PLUG_IN = 1;
	public static final int AUDIO_STATUS_CONN_OK = 2;
	public static final int AUDIO_STATUS_CONN_ERR = 3;

	public native static int SetLogFile(String fn);
	public static int SetLogFile(Context ctx, String logfn)
	{
		String filesDir = ctx.getFilesDir().getAbsolutePath();
		// For example, logfn "ht.log" becomes the files directory path followed by "/ht.log".
		return SetLogFile(filesDir + "/" + logfn);
	}
	public native static int SetPackageName(String pn);
	public static int SetPackage(Context ctx)
	{
		// Below KitKat nothing is sent to native code, and 0 is returned in every case.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// The returned array is discarded; only the call's side effects are used.
			ctx.getExternalFilesDirs(null);
			String pn = ctx.getPackageName();
			SetPackageName(pn);
			try
			{
				StorageManager sm = (StorageManager)ctx.getSystemService(Context.STORAGE_SERVICE);
				// getVolumePaths is hidden API, reached through reflection
				Method method = sm.getClass().getMethod("getVolumePaths");
				String[] volumePaths = (String[])method.invoke(sm);
				// Picks the last volume reported; an empty array throws here and is caught below.
				File fpath = new File(volumePaths[volumePaths.length-1] + "/Android/data/" + pn + "/files");
				if(!fpath.exists())
					fpath.mkdirs();
			}
			catch(Exception e)
			{
				// Reflection or IO failures are only logged, and the method still returns 0.
				Log.e("HT:SetPackage", e.getMessage());
			}
		}
	    return 0;
	}
	public native static void SetAudioStatus(int status);
}
