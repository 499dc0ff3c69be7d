/*
 * Keeps a context given to Init and uses it to find an app-specific files directory on external
 * storage. getSDPath prefers the second storage entry when the system reports more than one. It
 * returns an empty string if Init never received a non-null context or the device is below KitKat.
 */
package com.zenlevex.sdutil;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/* SD 卡相关辅助类 */
public class CSdUtil {

	/* 私有构造方法，防止被实例化 */
	private CSdUtil() {
	}

	private static Context hContext = null;

	/** 初始化工具类
	 * @param context
	 *            上下文对象
	 * */
	public synchronized static void Init(Context context) {
		// A null context is ignored, so any context set earlier stays in place.
		if (context == null) {
			return;
		}
		hContext = context;
	}

	/** 获取外置存储卡上的应用文件目录路径 */
	private synchronized static String getSDPath() {
		if(hContext == null)
		{
			return "";
		}
		String strPath = "";
		Environment.getExternalStorageDirectory().getAbsolutePath();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
		{
			File[] files = hContext.getExternalFilesDirs("");
			// With two or more entries, index 1 is used; if that entry is null (volume
			// unavailable) the result stays "". With a single entry, index 0 is used.
			if(files.length >1)
			{
				if(files[1] !=null)
				{
					strPath = files[1].getAbsolutePath();
				}
			}
			else
			{
				strPath = files[0].getAbsolutePath();
			}
		}
			Log.e("shuttle", strPath);
			return strPath;
	}
}
