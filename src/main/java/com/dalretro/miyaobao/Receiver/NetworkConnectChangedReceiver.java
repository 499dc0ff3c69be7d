/*
 * On each connectivity broadcast, works out the network type on a new thread and passes it to the
 * static AppConfig.event listener when one is set.
 */
package com.dalretro.miyaobao.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalretro.miyaobao.AppConfig;
import com.dalretro.miyaobao.util.NetworkUtil;

/**
 * 网络变化监听：判断网络类型后通知 AppConfig.event
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {

    public interface NetEvent {
        /**
         * @param netType -1无网络 0 WIFI 1 2G 2 3G 3 4G
         */
        void onNetChange(int netType);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 网络检测需要 ping，放在工作线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                int netType = NetworkUtil.getNetType(context, manager);
                // The listener is called on the worker thread, not the UI thread, so any view
                // changes must be posted by the listener.
                if (AppConfig.event != null) {
                    AppConfig.event.onNetChange(netType);
                }
            }
        }).start();
    }
}
