/*
 * Launch screen that prepares the key store, runs application setup on a worker thread, and on the
 * APPINIT message routes to gesture verification, phone binding or the main screen.
 */
package com.dalretro.miyaobao.Activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import cn.com.talvevo.mctk.common.util.CommonUtil;

import com.dalretro.miyaobao.AppConfig;
import com.dalretro.miyaobao.data.UserInfo;

/**
 * 启动界面：初始化证书容器与应用后，设置了手势密码进入手势验证，用户信息为空时进入绑定手机，否则进入主界面
 */
public class StartActivity extends BaseActivity {

    private Handler handler;

    @Override
    protected void initData() {
        super.initData();
        // The no-argument Handler binds to the looper of the thread running initData, which is the
        // UI thread from onCreate, so handleMessage may start activities.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == AppConfig.APPINIT) {
                    UserInfo user = app.getUserInfo();
                    // A stored lock password wins; otherwise binding is chosen only when phone,
                    // user name and ID card are all empty.
                    Class<?> next = MainActivity.class;
                    if (!CommonUtil.isEmpty(app.getLockPassword())) {
                        next = GestureVerifyActivity.class;
                    } else if (CommonUtil.isEmpty(user.getPhoneNum()) && CommonUtil.isEmpty(user.getUserName())
                            && CommonUtil.isEmpty(user.getIdCard())) {
                        next = BindPhoneActivity.class;
                    }
                    startActivity(new Intent(context, next));
                    // Finishing removes the launch screen, so back does not return to it.
                    finish();
                }
            }
        };
        app.initKeyStore();
        // initApp 查询吊销证书需要联网，放在工作线程，完成后发送 APPINIT
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.initApp(handler, 1);
            }
        }).start();
    }
}
