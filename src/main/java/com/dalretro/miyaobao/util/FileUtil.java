/*
 * Prepares an empty .apk file in an apkDownLoad folder on external storage and publishes the
 * outcome through static fields that callers share. createFile must run before updateFile or
 * isCreateFileSuccess is read; when storage is not mounted it only sets the flag to false and
 * leaves updateFile untouched.
 */
package com.dalretro.miyaobao.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 文件工具类
 *
 */
public class FileUtil {
    public static File updateFile = null;
    /**
     * 是否创建APK文件成功
     */
    public static boolean isCreateFileSuccess;
    /**
     * 保存Apk的路径
     */
    public static String updatePath = Environment.getExternalStorageDirectory() + File.separator + "apkDownLoad" + File.separator;

    /**
     * 创建文件并判断是否有SD卡
     *
     */
    public static void createFile(String app_name) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            isCreateFileSuccess = true;
            File dir = new File(updatePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // 创建临时文件,注意这里的格式为.apk
            updateFile = new File(updatePath, app_name + ".apk");
            // An existing file with the same name is kept as it is, e.g. createFile("demo") reuses
            // an earlier demo.apk instead of creating a new one.
            if (!updateFile.exists()) {
                try {
                    updateFile.createNewFile();
                } catch (IOException e) {
                    isCreateFileSuccess = false;
                    e.printStackTrace();
                }
            }

        } else {
            isCreateFileSuccess = false;
        }
    }
}
