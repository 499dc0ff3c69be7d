/*
 * Shows the consultation and complaint screen; its back handler closes it.
 */
package com.dalretro.miyaobao.Activity;

import android.view.View;

import com.dalretro.miyaobao.R;

/**
 * 咨询与投诉
 */
public class FeedBackActivity extends BaseActivity {

    @Override
    protected void initView() {
        super.initView();
        // Set here because BaseActivity calls initView after initData.
        setContentView(R.layout.activity_feedback);
    }

    public void back(View view) {
        finish();
    }
}
