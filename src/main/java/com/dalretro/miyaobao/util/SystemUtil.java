/*
 * Reports the device model, the Android release, and an identifier built from ANDROID_ID and the
 * model.
 */
package com.dalretro.miyaobao.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * 设备信息
 */
public class SystemUtil {

    /** 设备型号 */
    public static String getDeviceName() {
        return Build.MODEL;
    }

    /** 系统版本 */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /** 设备唯一标识：由 ANDROID_ID 与型号生成，同一设备不变 */
    public static String getUniqueId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A name-based (MD5, version 3) UUID, so the same ANDROID_ID and model always give the
        // same value. A null ANDROID_ID is concatenated as "null".
        return UUID.nameUUIDFromBytes((androidId + Build.MODEL).getBytes()).toString();
    }
}
