/*
 * Base screen that, on creation, keeps the application object cast to AppConfig and this activity
 * as context, registers itself with the application, then calls the initData and initView hooks in
 * that order. Subclasses override these hooks to prepare state and set their layout.
 */
package com.dalretro.miyaobao.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.dalretro.miyaobao.AppConfig;

/**
 * 所有界面的基类：onCreate 中先 initData() 再 initView()
 */
public class BaseActivity extends Activity {

    protected AppConfig app;
    protected Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the running application class is AppConfig or
        // a subclass of it.
        app = (AppConfig) getApplication();
        context = this;
        app.addActivity(this);
        initData();
        initView();
    }

    protected void initData() {
    }

    protected void initView() {
    }

    /**
     * 显示提示，工作线程中调用时转到界面线程
     */
    public void showToast(final String content) {
        // runOnUiThread runs the toast at once on the UI thread, otherwise posts it there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, content, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 状态栏设置，默认沿用主题的状态栏
     */
    protected void setStatusBar() {
    }
}
