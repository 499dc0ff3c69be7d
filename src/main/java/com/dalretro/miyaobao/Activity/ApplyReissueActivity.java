/*
 * Reissues an existing certificate. The user's PIN is checked either from the typed field or,
 * after a fingerprint match, from a stored encrypted PIN. certApply then builds a PKCS#10 request,
 * posts it with the old serial to the reissue endpoint, imports the returned P7B and encrypted key
 * material, and confirms to a callback endpoint. Only after that confirmation is the old
 * certificate removed locally. The steps pass data through instance fields: authPwd, p10_req,
 * getCert's response values and certSn flow from one step to the next, and err carries the text
 * that myHandler shows. Results reach the screen through myHandler: what 0 shows an error dialog,
 * and what 1 opens the success dialog that leads to MainActivity.
 */
package com.dalretro.miyaobao.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.keystore.KeyProperties;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;

import com.dalretro.miyaobao.AppConfig;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.CertInfo;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.EncryptUtil;
import com.dalretro.miyaobao.util.FingerprintUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 证书补发
 */
public class ApplyReissueActivity extends BaseActivity {
    // 标签
    private String tag = "ApplyReissueActivity";
    // 接口路径
    private String certReissuePath = "certReissue";
    /**
     * Both endpoint paths are relative here and only become full addresses after initData prefixes
     * them with appConfig.caPath.
     */
    private String certapplyCallBackPath = "certapplyCallBack";
    // 申请按钮
    Button btn_apply;
    // 输入框
    EditText et_auth_pwd;
    EditText et_auth_repwd;
    TextView apply_type;

    // 证书公用变量
    String certSn, oldCertSn, certType, certAlg, subject;
    String phoneNum, userName, idCard;
    AppConfig appConfig;
    String deviceNum, p10_req;
    /**
     * Filled by getCert from a successful reissue response and passed unchanged to
     * importCertWithP7b; optString leaves any absent field as an empty string.
     */
    String p7b, doubleP7b, sessionKeyAlg, doubleEncryptedSessionKey, doubleEncryptedPrivateKey;

    // 证书申请消息处理
    private Handler myHandler;
    Dialog alert;
    /**
     * Written by the flow steps and read by myHandler on a what-0 message, so it has to be set
     * before sendEmptyMessage(0) is called.
     */
    private String err;
    /**
     * Shared by the two PIN checks and the import step; getCert and checkCert declare local
     * strings with the same name that shadow it.
     */
    boolean flag = false;
    /**
     * Set by the apply button or the fingerprint callback before certApply, then used as the PIN
     * for both P10 generation and the import.
     */
    String authPwd;


    @Override
    protected void initData() {
        super.initData();
        appConfig = (AppConfig) getApplication();
        certReissuePath = appConfig.caPath + certReissuePath;
        certapplyCallBackPath = appConfig.caPath + certapplyCallBackPath;
        // 获取个人信息
        phoneNum = appConfig.getUserInfo().getPhoneNum();
        userName = appConfig.getUserInfo().getUserName();
        idCard = appConfig.getUserInfo().getIdCard();
        deviceNum = appConfig.getUserInfo().getDeviceNum();
        // 获取证书信息
        CertInfo certInfo = (CertInfo) getIntent().getSerializableExtra("certInfo");
        subject = certInfo.getCertCN();
        oldCertSn = certInfo.getCertSN();//旧序列号
        certType = certInfo.getCertType();
        certAlg = certInfo.getCertAlg();

        // 消息处理
        myHandler = new Handler() {
            public void handleMessage(Message msg) {
                // The PIN field is cleared for both outcomes before the message type is examined.
                et_auth_pwd.setText("");
                if (msg.what == 0) {
                    new MessageBox().ShowDialog(context, "提示", err);
                }
                if (msg.what == 1) {
                    // The success dialog is posted as a separate runnable, so it is built after
                    // this message has finished being handled.
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            alertTip();
                        }
                    });
                }
            }
        };
    }

    @Override
    protected void initView() {
        super.initView();
        // 页面初始化
        setContentView(R.layout.activity_apply);
        et_auth_pwd = findViewById(R.id.et_auth_pwd);
        apply_type = findViewById(R.id.apply_type);
        btn_apply = findViewById(R.id.btn_apply);
        CheckBox pinHideCheckBox = findViewById(R.id.pinHideCheckBox);
        pinHideCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checked shows the PIN as plain text, unchecked masks it. The selection is
                    // then moved to the end of the text so typing continues after the last
                    // character.
                    et_auth_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    et_auth_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                et_auth_pwd.setSelection(et_auth_pwd.getText().length());
            }
        });
        apply_type.setText(app.CERTREISSUE_CN);

        // 证书申请 - 申请执行
        btn_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PIN is trimmed, so a value made only of spaces counts as empty.
                authPwd = et_auth_pwd.getText().toString().trim();
                if (authPwd.length() == 0) {
                    showToast("证书PIN码不能为空");
                    return;
                }
                try {
                    // verifyPwd is called with an empty first argument and the entered PIN; a
                    // thrown PNXCertException counts as a failed check, and its description
                    // becomes the dialog text.
                    flag = app.certSupport.verifyPwd("", authPwd);
                } catch (PNXCertException e) {
                    e.printStackTrace();
                    flag = false;
                    err = e.getErrorDesc();
                }
                if (!flag) {
                    new MessageBox().ShowDialog(context, "提示", err);
                    et_auth_pwd.getText().clear();
                    return;
                }
                certApply();
            }
        });
        // Fingerprint unlock is offered only when the app enables it and the device runs API 23 or
        // higher; on success the callback below stands in for the typed PIN.
        if (app.isFingerPrint && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintUtil fingerprintUtil = new FingerprintUtil(context);
            fingerprintUtil.setCallback(new AuthenticationCallback());
            fingerprintUtil.setPurpose(KeyProperties.PURPOSE_DECRYPT);
            fingerprintUtil.verifyFingerPrint(context);
        }
    }

    // 生成P10申请
    public void genP10Req(String subject, String authCode, int keySize, String genP10Type) {
        // Reset first so that a value left from an earlier attempt cannot pass the null check in
        // certApply.
        p10_req = null;
        try {
            p10_req = app.certSupport.requestP10WitchCredential(subject, authCode, keySize, genP10Type);
        } catch (PNXCertException e) {
            Log.i(tag, "证书申请失败");
            app.deleteErrorFile();
        }
    }

    // 证书补发流程
    public void certApply() {
        // Without a network connection nothing starts and no wait dialog appears.
        if (!app.hasNet) {
            app.showNetTip();
            return;
        }
        new DlgWait().showWait(context, "正在补发证书...", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                String genP10Type = "";
                try {
                    int keySize = 0;
                    // Example: certAlg "RSA--2048" gives type RSA and keySize 2048 once the prefix
                    // is removed. Any value without RSA is treated as SM2 with keySize 0.
                    if (certAlg.indexOf("RSA") != -1) {
                        genP10Type = "RSA";
                        keySize = Integer.parseInt(certAlg.replace("RSA--", ""));
                    } else {
                        genP10Type = "SM2";
                    }
                    //1）生成申请密钥对和P10/PKCS10格式的申请数据文件
                    genP10Req(subject, authPwd, keySize, genP10Type);
                    // genP10Req swallows its exception and leaves p10_req null, so this null
                    // check is the only failure signal from step 1.
                    if (p10_req == null) {
                        showToast("产生P10申请书失败");
                        return;
                    }
                    // 2） 下载证书
                    if (!getCert()) {
                        return;
                    }
                    // 3） 导入证书
                    flag = app.certSupport.importCertWithP7b(authPwd, genP10Type, p7b, doubleP7b, doubleEncryptedPrivateKey, sessionKeyAlg, doubleEncryptedSessionKey);
                    if (!flag) {
                        showToast("证书下载失败");
                        err = "证书下载失败";
                        myHandler.sendEmptyMessage(0);
                        return;
                    }
                    // checkCert reports its own failures, so a false result here only stops the
                    // chain.
                    if (!checkCert(certSn)) {
                        return;
                    }
                    // The new serial is recorded and initCert runs before what 1 is sent, so both
                    // are done by the time the success dialog appears.
                    app.addDBCertInfo(certSn, certType, certAlg, idCard);
                    Log.i(tag, "证书补发成功");
                    app.initCert();
                    myHandler.sendEmptyMessage(1);
                } catch (PNXCertException e) {
                    Log.i(tag, "证书申请失败");
                    err = e.getErrorDesc();
                    myHandler.sendEmptyMessage(0);
                }
            }
        });
    }

    // 2下载证书
    public boolean getCert() {
        // Posts the old serial, device number, P10 and subject to the reissue endpoint. Returns
        // true only when the response has flag 0, and stores the certificate fields on the
        // activity instead of returning them.
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("certSn", oldCertSn);
            params.put("deviceNum", deviceNum);
            params.put("p10", p10_req);
            params.put("certSubject", subject);
            HttpUtil util = new HttpUtil();
            String result = util.post(certReissuePath, params);
            // A null or empty body is handled like a rejected request: both paths call
            // deleteErrorFile and show err through myHandler.
            if (result != null && !"".equals(result)) {
                JSONObject json = new JSONObject(result);
                String flag = json.optString("flag");
                if (flag.equals("0")) {
                    certSn = json.optString("certSn");
                    p7b = json.optString("p7b");
                    doubleP7b = json.optString("doubleP7b");
                    doubleEncryptedSessionKey = json.optString("doubleEncryptedSessionKey");
                    doubleEncryptedPrivateKey = json.optString("doubleEncryptedPrivateKey");
                    sessionKeyAlg = json.optString("sessionKeyAlg");
                } else {
                    // getString throws JSONException if message is absent, which sends control to
                    // the parse-failure branch below.
                    err = json.getString("message");
                    app.deleteErrorFile();
                    Log.i(tag, err);
                    myHandler.sendEmptyMessage(0);
                    return false;
                }
            } else {
                err = "获取证书失败";
                app.deleteErrorFile();
                Log.i(tag, "获取证书失败");
                myHandler.sendEmptyMessage(0);
                return false;
            }
        } catch (HttpException | IOException e) {
            showToast("网络连接失败");
            app.deleteErrorFile();
            return false;
        } catch (JSONException e) {
            showToast("解析失败");
            app.deleteErrorFile();
            Log.e(tag, "json解析失败", e);
            return false;
        }
        return true;
    }

    // 4 证书申请回调
    public boolean checkCert(String certSn) {
        // Tells the server the reissue finished by sending the new and old serials with applyType
        // OPTTYPE_OTHER_REISSUE; only a flag of 0 counts as success.
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("certSn", certSn);
            params.put("oldCertSn", oldCertSn);
            params.put("applyType", appConfig.OPTTYPE_OTHER_REISSUE);
            HttpUtil util = new HttpUtil();
            String result = util.post(certapplyCallBackPath, params);

            if (result != null && !"".equals(result)) {
                JSONObject json = new JSONObject(result);
                // Unlike getCert, getString is used for flag here, so a missing flag throws
                // JSONException and ends in the catch.
                String flag = json.getString("flag");
                if (flag.equals("0")) {
                    //申请回调后删除 旧证书
                    app.deleteCert(oldCertSn);
                    app.deleteDBCertInfo(oldCertSn);
                    app.refreshCert();
                    Log.i(tag, "证书申请回调成功");
                } else {
                    err = "证书申请回调失败";
                    Log.i(tag, "证书申请回调失败");
                    myHandler.sendEmptyMessage(0);
                    return false;
                }
            } else {
                err = "证书申请回调失败";
                Log.i(tag, "证书申请回调失败");
                myHandler.sendEmptyMessage(0);
                return false;
            }
        } catch (HttpException | IOException e) {
            showToast("网络连接失败");
            return false;
        } catch (JSONException e) {
            // A JSON error here shows the same toast as a network error.
            showToast("网络连接失败");
            Log.e(tag, "json解析失败", e);
            return false;
        }
        return true;
    }

    // 弹出信息
    public void alertTip() {
        alert = new Dialog(this);
        // The dialog cannot be cancelled, so the confirm button is the only way out of it.
        alert.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View successView = inflater.inflate(R.layout.frame_success, null);

        alert.setContentView(successView);
        TextView tip = successView.findViewById(R.id.apply_tip);
        Button btn_sure = successView.findViewById(R.id.btn_sure);
        tip.setText("证书补发成功");
        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                Intent intent = new Intent();
                Bundle b = new Bundle();
                // MainActivity receives fragNum 1, and finish removes this activity so that back
                // does not return to the reissue form.
                b.putInt("fragNum", 1);
                intent.putExtras(b);
                intent.setClass(context, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        Window dlgWindow = alert.getWindow();
        dlgWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dlgWindow.getAttributes();
        dlgWindow.setGravity(Gravity.CENTER);
        // With centered gravity, a y offset of -20 places the dialog slightly above the center.
        lp.y = -20;
        dlgWindow.setAttributes(lp);
        alert.show();
    }

    //返回
    public void back(View view) {
        finish();
    }

    //物理键返回
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and routed to back, which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On a fingerprint match, uses the stored PIN in place of the typed one and then runs the same
     * check and flow as the apply button.
     */
    public class AuthenticationCallback implements FingerprintUtil.SimpleAuthenticationCallback {
        @Override
        public void onAuthenticationSucceeded() {
            // The stored encrypted PIN is decrypted; an empty result stops the flow with a toast.
            authPwd = EncryptUtil.decrypt(EncryptUtil.getPinEncryptData(context));
            if (authPwd.length() == 0) {
                showToast("指纹验证成功获取PIN码失败");
                return;
            }
            try {
                flag = app.certSupport.verifyPwd("", authPwd);
            } catch (PNXCertException e) {
                e.printStackTrace();
                flag = false;
                err = e.getErrorDesc();
            }
            if (!flag) {
                new MessageBox().ShowDialog(context, "提示", err);
                et_auth_pwd.getText().clear();
                return;
            }
            certApply();
        }

        @Override
        public void onAuthenticationByPin() {

        }

        @Override
        public void onAuthenticationFail(String value) {
            // An empty failure message is replaced with a default text before the toast is shown.
            if ("".equals(value)) {
                value = "指纹验证失败，请重新尝试";
            }
            showToast(value);
        }
    }
}
