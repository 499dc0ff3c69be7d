/*
 * Lets the user switch fingerprint unlock on or off, keeping the choice in app.isFingerPrint and
 * persisting it with app.saveIsFingerPrint. Turning the switch on runs setFingerPrint, which
 * checks that fingerprint hardware is usable, then verifyPIN, which asks for the certificate PIN
 * in a dialog. Only after the PIN verifies does the PIN go to FingerprintUtil for encryption
 * behind a fingerprint prompt, and the outcome comes back through AuthenticationCallback. Each
 * failure or cancel path turns the switch off and saves the flag as false. The alert field is
 * shared by verifyPIN and the callback, so a successful scan can close the dialog.
 */
package com.dalretro.miyaobao.Activity;

import android.app.Dialog;
import android.content.Context;
import android.security.keystore.KeyProperties;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.FingerprintUtil;

/**
 * 指纹设置界面
 */
public class FingerSettingActivity extends BaseActivity {
    Switch fingerSwitch;
    private String tag = "FingerSettingActivity";
    boolean flag = false;
    Dialog alert;
    RelativeLayout relativeLayout1;

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_fingersetting);
        relativeLayout1 = findViewById(R.id.relativeLayout1);
        fingerSwitch = findViewById(R.id.finger_switch);
        // The switch only gets a listener when app.isSatisfactionSDK is set; otherwise toggling it
        // changes nothing stored.
        if (app.isSatisfactionSDK) {
            if (app.isFingerPrint)
                fingerSwitch.setChecked(true);

            fingerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The setChecked(false) calls on failure paths re-enter this listener with
                    // isChecked false, which saves false once more. setChecked(true) on an
                    // already-checked switch fires no change, so success does not restart
                    // setFingerPrint.
                    if (isChecked) {
                        setFingerPrint();
                    } else {
                        app.isFingerPrint = false;
                        app.saveIsFingerPrint();
                    }
                }
            });
        }
    }

    public void back(View v) {
        finish();
    }

    /**
     * Receives the result of the fingerprint prompt started in verifyPIN and keeps the switch, the
     * in-memory flag and the saved flag in step with that result.
     */
    public class AuthenticationCallback implements FingerprintUtil.SimpleAuthenticationCallback {
        @Override
        public void onAuthenticationSucceeded() {
            fingerSwitch.setChecked(true);
            app.isFingerPrint = true;
            app.saveIsFingerPrint();
            showToast("指纹验证开启成功");
            if (alert!=null){
                alert.dismiss();
            }

        }

        @Override
        public void onAuthenticationFail(String input) {
            fingerSwitch.setChecked(false);
            app.isFingerPrint = false;
            app.saveIsFingerPrint();
            // An empty failure message is replaced with a default prompt, so the toast is never
            // blank.
            if ("".equals(input)) {
                input = "指纹验证开启失败，请重新尝试";
            }
            showToast(input);
        }

        @Override
        public void onAuthenticationByPin() {

        }
    }

    /**
     * The back key is routed through back() and consumed by returning true, so the activity just
     * finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * A new FingerprintUtil is built on each attempt, and the callback is attached before the PIN
     * dialog can start verification.
     */
    public void setFingerPrint() {
        FingerprintUtil fingerprintUtil = new FingerprintUtil(context);
        //检查指纹是否可用
        if (fingerprintUtil.checkFingerprintAvailable(context)) {
            fingerprintUtil.setCallback(new AuthenticationCallback());
            verifyPIN(context, fingerprintUtil);
        } else {
            fingerSwitch.setChecked(false);
            app.isFingerPrint = false;
            app.saveIsFingerPrint();
        }
    }

    /**
     * Builds and shows the PIN dialog. OK verifies the PIN through app.certSupport and, on
     * success, starts fingerprint encryption of that PIN. An empty PIN, a wrong PIN or Cancel
     * leaves fingerprint unlock off.
     */
    public void verifyPIN(final Context ctx, final FingerprintUtil mfingerprintUtil) {
        alert = new Dialog(ctx);
        View view = LayoutInflater.from(ctx).inflate(R.layout.frame_pinma, null);
        alert.setContentView(view);
        TextView textView1 = view.findViewById(R.id.textView1);
        final EditText et_pin = view.findViewById(R.id.et_update_pwd);
        LinearLayout line_ok = view.findViewById(R.id.line_ok);
        LinearLayout line_cancel = view.findViewById(R.id.line_cancel);
        CheckBox pinHideCheckBox = view.findViewById(R.id.pinHideCheckBox);
        // When checked, the PIN is shown as plain text; when unchecked, it is masked.
        pinHideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    et_pin.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else {
                    et_pin.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                }
                // 光标的移动
                et_pin.setSelection(et_pin.getText().length());
            }
        });

        textView1.setText("为保证安全，请先验证PIN码");
        line_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String pin = et_pin.getText().toString();
                if (!("".equals(pin))) {
                    // errorDesc stays null unless verifyPwd throws, in which case it holds the
                    // exception's description for the message dialog.
                    String errorDesc = null;
                    try {
                        flag = app.certSupport.verifyPwd("", pin);
                    } catch (PNXCertException e) {
                        e.printStackTrace();
                        flag = false;
                        errorDesc = e.getErrorDesc();
                    }
                    // The dialog is closed before the fingerprint prompt so the two do not
                    // overlap. The PIN becomes the source data, and PURPOSE_ENCRYPT sets up the
                    // prompt to encrypt it.
                    if (flag) {
                        alert.dismiss();
                        mfingerprintUtil.setSourceData(pin);
                        mfingerprintUtil.setPurpose(KeyProperties.PURPOSE_ENCRYPT);
                        mfingerprintUtil.verifyFingerPrint(ctx);
                    } else {
                        alert.dismiss();
                        fingerSwitch.setChecked(false);
                        app.isFingerPrint = false;
                        app.saveIsFingerPrint();
                        MessageBox msg = new MessageBox();
                        msg.ShowDialog(ctx, "提示", errorDesc);
                    }
                } else {
                    fingerSwitch.setChecked(false);
                    app.isFingerPrint = false;
                    app.saveIsFingerPrint();
                    MessageBox msg = new MessageBox();
                    msg.ShowDialog(ctx, "提示", "证书PIN码不能为空");
                }
            }
        });

        line_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fingerSwitch.setChecked(false);
                app.isFingerPrint = false;
                app.saveIsFingerPrint();
                alert.dismiss();
            }
        });
        // The window background is made transparent so only the inflated layout shows. The dialog
        // is centred and then shifted up by 20 pixels through params.y.
        Window window = alert.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        params.y = -20;
        window.setAttributes(params);
        alert.show();
    }


}
