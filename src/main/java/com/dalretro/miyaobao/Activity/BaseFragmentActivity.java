/*
 * Base for fragment-hosting screens: like BaseActivity but built on FragmentActivity, it keeps the
 * AppConfig application, registers through addFragActivity, and then runs initData before
 * initView.
 */
package com.dalretro.miyaobao.Activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dalretro.miyaobao.AppConfig;

/**
 * 含碎片界面的基类：onCreate 中先 initData() 再 initView()
 */
public class BaseFragmentActivity extends FragmentActivity {

    protected AppConfig app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AppConfig) getApplication();
        app.addFragActivity(this);
        initData();
        initView();
    }

    protected void initData() {
    }

    protected void initView() {
    }
}
