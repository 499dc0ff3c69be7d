/*
 * Writes msg to logcat at info level under the tag NetworkLog.
 */
package com.dalretro.miyaobao.util;

import android.content.Context;

/**
 * 网络变化日志
 */
public class NetworkLogUtil {

    public static void Log(Context ctx, String msg) {
        android.util.Log.i("NetworkLog", msg);
    }
}
