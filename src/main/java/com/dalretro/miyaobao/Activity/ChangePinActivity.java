/*
 * Lets the user change the PIN used by app.certSupport.changeJHardPin. Each of the three fields is
 * checked when it loses focus, and the confirm button runs all checks again to refresh every tip
 * before calling changePin. changePin reads the fields again and stops at the first failed rule.
 * checkoutPIN holds the PIN rules and writes its message into the tip chosen by num. After a
 * successful change the new PIN is saved encrypted, fingerprint login is turned off and
 * MainActivity is opened with fragNum 3.
 */
package com.dalretro.miyaobao.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.EncryptUtil;

/**
 * 修改PIN码
 */
public class ChangePinActivity extends BaseActivity {
    private String tag = "ChangePinActivity";
    EditText et_oldPwd,et_newPwd,et_rePwd;
    TextView oldpwd_tip,newpwd_tip,repwd_tip;
    Button btnSure;

    /**
     * Last values read from the fields. The listeners and changePin overwrite them, so the confirm
     * listener compares against newPwd as it was when the new-PIN field last lost focus or the
     * button was pressed.
     */
    String oldPwd = "";
    String newPwd = "";
    String rePwd = "";
    /**
     * Result of the last changeJHardPin call; it is set false when the call throws.
     */
    boolean flag = false;
    String err = "";

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_changepin);
        et_oldPwd = findViewById(R.id.et_oldpwd);
        et_newPwd = findViewById(R.id.et_newpwd);
        et_rePwd = findViewById(R.id.et_repwd);
        oldpwd_tip = findViewById(R.id.oldpwdtip);
        newpwd_tip = findViewById(R.id.newpwdtip);
        repwd_tip = findViewById(R.id.repwdtip);
        btnSure = findViewById(R.id.btn_sure);

        et_oldPwd.setFocusable(true);
        et_oldPwd.setFocusableInTouchMode(true);
        et_oldPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus the old PIN is only checked for being empty; whether it is
                // correct is known only from changeJHardPin.
                if (hasFocus) {
                    et_oldPwd.requestFocus();
                } else {
                    et_oldPwd.clearFocus();
                    oldPwd = et_oldPwd.getText().toString().trim();
                    if ("".equals(oldPwd)) {
                        oldpwd_tip.setText("请输入原始PIN码");
                    } else {
                        oldpwd_tip.setText("");
                    }
                }
            }}
        );

        et_newPwd.setFocusable(true);
        et_newPwd.setFocusableInTouchMode(true);
        et_newPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    et_newPwd.requestFocus();
                } else {
                    et_newPwd.clearFocus();
                    newPwd = et_newPwd.getText().toString().trim();
                    checkoutPIN(1, newPwd);
                }
            }}
        );

        et_rePwd.setFocusable(true);
        et_rePwd.setFocusableInTouchMode(true);
        et_rePwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    et_rePwd.requestFocus();
                } else {
                    et_rePwd.clearFocus();
                    rePwd = et_rePwd.getText().toString().trim();

                    // checkoutPIN writes its tip first and a mismatch then overwrites it, so the
                    // mismatch text wins when both apply.
                    checkoutPIN(2, rePwd);
                    if(!newPwd.equals(rePwd)) {
                        repwd_tip.setText("两次输入的PIN码不一致");
                    }
                }
            }}
        );

        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All checks run here even when earlier ones fail, so every tip is refreshed.
                // changePin repeats them and decides whether to proceed.
                oldPwd = et_oldPwd.getText().toString().trim();
                if ("".equals(oldPwd)) {
                    oldpwd_tip.setText("请输入旧PIN码");
                } else {
                    oldpwd_tip.setText("");
                }

                newPwd = et_newPwd.getText().toString().trim();
                checkoutPIN(1, newPwd);

                rePwd = et_rePwd.getText().toString().trim();
                checkoutPIN(2, rePwd);
                if(!newPwd.equals(rePwd)) {
                    repwd_tip.setText("两次输入的PIN码不一致");
                }

                changePin();
            }}
        );
    }

    /**
     * 修改PIN码
     */
    public void changePin() {
        oldPwd = et_oldPwd.getText().toString().trim();
        newPwd = et_newPwd.getText().toString().trim();
        rePwd = et_rePwd.getText().toString().trim();

        if ("".equals(oldPwd)) {
            oldpwd_tip.setText("请输入原始PIN码");
            return;
        }

        boolean checkoutResult1 = checkoutPIN(1, newPwd);
        // Short-circuit: when the new PIN fails, the confirm PIN is not checked here, so its tip
        // keeps the text the button handler set.
        boolean checkoutResult2 = checkoutResult1 && checkoutPIN(2, rePwd);
        if(!(checkoutResult1&&checkoutResult2)) return;

        if(!newPwd.equals(rePwd)) {
            repwd_tip.setText("两次输入的PIN码不一致");
            return;
        }

        //修改PIN码
        // If changeJHardPin returns false without throwing, this text is shown.
        err = "原PIN码错误";
        try {
            // A false result leaves err at its default text; a PNXCertException replaces it with
            // the exception's description.
            flag = app.certSupport.changeJHardPin(oldPwd, newPwd);
        } catch (PNXCertException e) {
            err = e.getErrorDesc();
            flag = false;
        }
        if (flag) {
            //保存加密后的新PIN码
            EncryptUtil.savePinEncryptData(context, EncryptUtil.encrypt(newPwd));
            //PIN码改变关闭指纹认证
            app.isFingerPrint = false;
            app.saveIsFingerPrint();
            //提示用户
            new MessageBox().ShowDialog(context,"提示","PIN码已修改");

            Intent intent=new Intent();
            Bundle bundle=new Bundle();
            bundle.putInt("fragNum", 3);
            intent.putExtras(bundle);
            intent.setClass(context, MainActivity.class);
            startActivity(intent);
            finish();
        }else{
            new MessageBox().ShowDialog(context,"提示",err);
        }
    }

    /**
     * 对新PIN码校验
     *
     * @param num 1为新PIN码，2为确认PIN码
     * @param pinStr 待校验的PIN码
     * @return 校验是否通过
     */
    public boolean checkoutPIN(int num, String pinStr) {
        if ("".equals(pinStr)) {
            if (num==1) {

                newpwd_tip.setText("PIN码不能为空");
            }
            if (num==2) {

                repwd_tip.setText("PIN码不能为空");
            }
            return false;
        } else {
            // The fields are trimmed, so the length changes on removing whitespace only when it
            // sits inside the PIN: "ab c123" is 7 characters long but 6 without the space.
            if(pinStr.length()>pinStr.replaceAll("\\s+", "").length()) {
                if (num==1) {

                    newpwd_tip.setText("PIN码不允许有空格");
                }
                if (num==2) {
                    repwd_tip.setText("PIN码不允许有空格");
                }
                return false;
            }else if(pinStr.length()<6){
                if (num==1) {

                    newpwd_tip.setText("PIN码长度最少6位");
                }
                if (num==2) {
                    repwd_tip.setText("PIN码长度最少6位");
                }
                return false;
            }else if(!pinStr.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$")){
                if (num==1) {
                    newpwd_tip.setText("PIN码须为字母、数字的组合");

                }
                if (num==2) {
                    repwd_tip.setText("PIN码须为字母、数字的组合");
                }
                return false;
            }else{
                if (num==1) {
                    newpwd_tip.setText("");
                }
                if (num==2) {
                    repwd_tip.setText("");
                }
                return true;
            }
        }
    }

    public void back(View v) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode,  KeyEvent event) {
        // The back key goes through back(null), which finishes this screen, and the event is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
