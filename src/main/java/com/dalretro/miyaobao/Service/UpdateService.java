/*
 * Started with an app name and a download address, it downloads on a worker thread into
 * FileUtil.updateFile and updates one notification with the percentage. On success it removes that
 * notification and opens the package installer; on failure it shows a failure notice. Either way
 * the service then stops itself.
 */
package com.dalretro.miyaobao.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.dalretro.miyaobao.util.FileUtil;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本APK，通知栏显示进度，完成后调起安装
 */
public class UpdateService extends Service {

    private static final int NOTIFY_ID = 1;
    private static final String CHANNEL_ID = "update";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String appName = intent.getStringExtra("Key_App_Name");
        final String downUrl = intent.getStringExtra("Key_Down_Url");
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this one is named after the app and has
        // low importance, so progress updates make no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_LOW));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtil.createFile(appName);
                // Short-circuit: download runs only when FileUtil reports that the file was
                // created.
                boolean done = FileUtil.isCreateFileSuccess && download(manager, appName, downUrl);
                if (done) {
                    manager.cancel(NOTIFY_ID);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(Uri.fromFile(FileUtil.updateFile), "application/vnd.android.package-archive");
                    // NEW_TASK is required when starting an activity from a Service context.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(install);
                } else {
                    manager.notify(NOTIFY_ID, notification(appName, "下载失败"));
                }
                stopSelf();
            }
        }).start();
        // If the process is killed, the service is not restarted and the download is not resumed.
        return START_NOT_STICKY;
    }

    /**
     * Streams the response into FileUtil.updateFile in 8 KB chunks and returns true at end of
     * stream; any exception is printed and gives false.
     */
    private boolean download(NotificationManager manager, String appName, String downUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(downUrl).openConnection();
            conn.setConnectTimeout(10000);
            int total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(FileUtil.updateFile);
            byte[] buf = new byte[8192];
            int n, size = 0, shown = -1;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                size += n;
                // E.g. 409600 of 2048000 bytes gives 20; when Content-Length is unknown (total -1)
                // the percentage stays 0.
                int percent = total > 0 ? size * 100 / total : 0;
                // shown starts at -1, so the first chunk always notifies; after that only
                // percentage changes notify, giving about 101 updates at most.
                if (percent != shown) {
                    shown = percent;
                    manager.notify(NOTIFY_ID, notification(appName, "正在下载 " + percent + "%"));
                }
            }
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private Notification notification(String title, String text) {
        // The channel constructor exists only from API 26; older releases use the builder without
        // a channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title).setContentText(text).build();
    }
}
