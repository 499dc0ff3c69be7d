/*
 * Shows the identity-verification failure screen; its back handler just closes it.
 */
package com.dalretro.miyaobao.Activity;

import android.view.View;

import com.dalretro.miyaobao.R;

/**
 * 实名认证失败
 */
public class AuthIdentityFailedActivity extends BaseActivity {

    @Override
    protected void initView() {
        super.initView();
        // The layout is set in initView, which BaseActivity calls after initData during onCreate.
        setContentView(R.layout.activity_authidentity_failed);
    }

    public void back(View view) {
        finish();
    }
}
