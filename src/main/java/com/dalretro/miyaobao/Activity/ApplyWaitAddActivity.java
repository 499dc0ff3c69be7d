/*
 * Drives a certificate enrollment screen: a PIN, typed in or decrypted after a fingerprint check,
 * is verified by app.certSupport. If the certificate info marks the certificate as paid, an order
 * is looked up and may be sent to PayTypeActivity before enrollment. certApply then generates a
 * P10 request, posts it to the CA for a p7b bundle, imports it, confirms it with a callback
 * request, stores the record and shows a success dialog. The steps pass results through shared
 * fields (flag, err, payState, the order fields and the downloaded key material), and myHandler
 * reports the outcome.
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
 * 证书申请页面
 */
public class ApplyWaitAddActivity extends BaseActivity {
    private String tag = "ApplyWaitAddActivity";
    /**
     * The four path fields hold only a relative name until initData prefixes each with
     * appConfig.caPath, so they are only usable after initData has run.
     */
    private String downWaitApplyCertPath = "downWaitApplyCert";  //获取p7b路径
    private String certapplyCallBackPath = "certapplyCallBack";  //证书申请回调路径
    private String orderQueryPath = "orderQuery";  //订单查询路径
    private String getPayOrderInfoPath = "getPayOrderInfo";  //获取订单信息路径
    /**
     * Receives what 0 for failure (shows err in a MessageBox) and what 1 for success (shows
     * alertTip); either message first clears the PIN field.
     */
    private Handler myHandler;
    /**
     * Text of the most recent failure; each failing step sets it before signalling, and nothing
     * resets it on success.
     */
    private String err;

    TextView apply_type;
    EditText et_auth_pwd;
    Button btn_apply;
    Dialog alert;

    String subject;
    String certType;
    String whiteId;
    String applyType;
    String certSn;
    String idCard;
    String deviceNum;
    String phoneNum;
    String userName;
    String certAlg;
    /**
     * Only the exact value "1" routes through order lookup and payment; any other value, including
     * null, goes straight to certApply.
     */
    String isPay;   //是否需要支付
    /**
     * Filled by orderQuery and compared with app.PAY_STATE_SUCCESS to decide between enrolling at
     * once and paying first.
     */
    String payState;   //支付状态
    String orderNo;  //订单号
    String submitDate;  //订单提交时间
    String payFee;   //支付金额
    String authPwd;

    /**
     * Set by genP10Req; null means request generation failed.
     */
    String p10_req;
    /**
     * These five values come from the getCert response and are passed unchanged to
     * importCertWithP7b.
     */
    String p7b;
    String doubleP7b;
    String doubleEncryptedSessionKey;
    String doubleEncryptedPrivateKey;
    String sessionKeyAlg;
    AppConfig appConfig;
    //paytype
    public static final int PAY_STATE_CODE = 200;

    /**
     * Shared success flag rewritten by the PIN check, orderQuery, getPayOrderInfo and the
     * certificate import; each caller reads it right after the step that set it.
     */
    boolean flag = false;

    @Override
    protected void initData() {
        super.initData();
        // Each path is prefixed with caPath exactly once here, so a second call to initData would
        // prefix it twice.
        appConfig = (AppConfig) getApplication();
        downWaitApplyCertPath = appConfig.caPath + downWaitApplyCertPath;
        certapplyCallBackPath = appConfig.caPath + certapplyCallBackPath;
        orderQueryPath = appConfig.caPath + orderQueryPath;
        getPayOrderInfoPath = appConfig.caPath + getPayOrderInfoPath;
        phoneNum = appConfig.getUserInfo().getPhoneNum();
        userName = appConfig.getUserInfo().getUserName();
        idCard = appConfig.getUserInfo().getIdCard();
        deviceNum = appConfig.getUserInfo().getDeviceNum();

        // The launching Intent must carry a CertInfo under "certInfo"; without it certInfo is null
        // and the next line throws NullPointerException.
        CertInfo certInfo = (CertInfo) getIntent().getSerializableExtra("certInfo");
        subject = certInfo.getCertCN();
        certType = certInfo.getCertType();
        whiteId = certInfo.getWhiteID();
        applyType = certInfo.getApplyType();
        certAlg = certInfo.getCertAlg();
        isPay = certInfo.getIsPay();

        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                et_auth_pwd.setText("");
                if (msg.what == 0) {
                    MessageBox msgBox = new MessageBox();
                    msgBox.ShowDialog(context, "提示", err);
                }

                // Success is not shown inline; a Runnable is posted so alertTip runs as a separate
                // message on the same handler.
                if (msg.what == 1)
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            alertTip();
                        }
                    });

            }
        };
    }

    @Override
    protected void initView() {
        super.initView();
        // The layout is set before any findViewById, otherwise the lookups below would return
        // null.
        setContentView(R.layout.activity_apply);
        et_auth_pwd =  findViewById(R.id.et_auth_pwd);
        apply_type =  findViewById(R.id.apply_type);
        btn_apply =  findViewById(R.id.btn_apply);
        apply_type.setText(app.CERTAPPLY_CN);

        CheckBox pinHideCheckBox = findViewById(R.id.pinHideCheckBox);
        pinHideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the PIN in plain text, unchecked masks it again.
                if (isChecked) {
                    et_auth_pwd.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else {
                    et_auth_pwd.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                }
                // Places the cursor back at the end of the text after the display mode changes.
                et_auth_pwd.setSelection(et_auth_pwd.getText().length());
            }
        });

        btn_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a PIN made only of spaces is rejected as empty.
                authPwd = et_auth_pwd.getText().toString().trim();
                if (authPwd.equals("")) {
                    showToast("证书PIN码不能为空");
                } else {
                    try {
                        // A PNXCertException counts as a failed check and supplies err; if
                        // verifyPwd returns false without throwing, err keeps whatever it held
                        // before.
                        flag = app.certSupport.verifyPwd("",authPwd);
                    } catch (PNXCertException e1) {
                        e1.printStackTrace();
                        flag = false;
                        err = e1.getErrorDesc();
                    }
                    //验证authpass
                    if (!flag) {
                        MessageBox msgBox = new MessageBox();
                        msgBox.ShowDialog(context, "提示", err);
                        et_auth_pwd.getText().clear();
                    } else {
                        // Paid flow: orderQuery fills payState; if already paid, enrollment starts
                        // now, otherwise getPayOrderInfo loads order number, submit date and fee
                        // for PayTypeActivity, and enrollment resumes in onActivityResult.
                        if ("1".equals(isPay)) {
                            orderQuery();
                            if (!flag) {
                                showToast(err);
                            } else {
                                if (app.PAY_STATE_SUCCESS.equals(payState))
                                    certApply();
                                else {
                                    getPayOrderInfo();
                                    if (!flag) {
                                        showToast(err);
                                    } else {
                                        Intent intent = new Intent();
                                        intent.putExtra("orderNo", orderNo);
                                        intent.putExtra("submitDate", submitDate);
                                        intent.putExtra("payFee", payFee);
                                        intent.setClass(context, PayTypeActivity.class);
                                        startActivityForResult(intent, PAY_STATE_CODE);
                                    }
                                }
                            }
                        } else
                            certApply();
                    }
                }
            }
        });

        FingerprintUtil util = null;
        // Fingerprint unlock needs both the app setting and API 23 or later; otherwise initView
        // returns here and the button is the only way to enter a PIN.
        if (app.isFingerPrint && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            util = new FingerprintUtil(context);
        }else{
            return;
        }
        util.setCallback(new AuthenticationCallback());
        // The decrypt purpose matches the callback, which decrypts a stored PIN after a successful
        // scan.
        util.setPurpose(KeyProperties.PURPOSE_DECRYPT);
        util.verifyFingerPrint(context);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is read without a null check, so a result with code 100 must carry an Intent with
        // "payStateResult"; only the string "true" counts as paid.
        if (requestCode == PAY_STATE_CODE && resultCode == 100) {
            if ("true".equals(data.getStringExtra("payStateResult"))) {
                // Disabling the button stops a second enrollment from being started by hand while
                // this one runs.
                btn_apply.setEnabled(false);
                certApply();
            } else {
                err = "支付失败";
                myHandler.sendEmptyMessage(0);
            }
        }
    }

    public void certApply() {
        // Without a network only the tip is shown and nothing else happens.
        if (!app.hasNet) {
            app.showNetTip();
        } else {
            DlgWait wait = new DlgWait();
            wait.showWait(context, "正在申请证书...", new DlgWait.WaitDo() {
                @Override
                public void waitDo() {
                    try {
                        // Defaults to SM2 with keySize 0; an algorithm containing "RSA" has
                        // "RSA--" stripped and the rest parsed, so "RSA--2048" gives RSA with
                        // keySize 2048. A non-numeric rest throws NumberFormatException, which
                        // this catch does not handle.
                        int keySize = 0;
                        String genp10_type = "SM2";
                        if (certAlg.indexOf("RSA") != -1) {
                            keySize = Integer.parseInt(certAlg.replace("RSA--", ""));
                            genp10_type = "RSA";
                        }
                        genP10Req(subject, authPwd, keySize, genp10_type);    //产生P10请求
                        // A null request means genP10Req caught an exception and already deleted
                        // the error file.
                        if (p10_req == null) {
                            showToast("产生P10申请书失败");
                            return;
                        } else {
                            // getCert reports its own failures through a toast or myHandler, so
                            // this method just stops.
                            if (!getCert()) return; //获取证书
                            // Imports the certificate together with the second p7b, encrypted
                            // private key and encrypted session key from getCert, protected by
                            // authPwd and keyed by the algorithm type chosen above.
                            flag = app.certSupport.importCertWithP7b(authPwd,genp10_type,p7b,doubleP7b,doubleEncryptedPrivateKey,sessionKeyAlg,doubleEncryptedSessionKey);
                            if (!flag) {
                                showToast("证书下载失败");
                                return;
                            }
                            // Only after the CA callback accepts certSn is the certificate
                            // recorded in the database and the certificate list reloaded.
                            if (!checkCert(certSn)) return;
                        }
                        app.addDBCertInfo(certSn, certType, certAlg, idCard); //将证书保存到数据库
                        Log.i(tag, "证书申请成功");
                        app.initCert();
                        myHandler.sendEmptyMessage(1);
                    } catch (PNXCertException e) {

                        Log.i(tag, "证书申请失败");
                        err = e.getErrorDesc();
                        app.deleteErrorFile();
                        myHandler.sendEmptyMessage(0);
                    }
                }
            });
        }
    }

    /**
     * Exceptions are swallowed here. p10_req is cleared first, and certApply treats a null value as
     * failure.
     */
    public void genP10Req(String subject, String authpin, int keySize, String genP10Type) {
        p10_req = null;
        try {
            // keySize is 0 when genP10Type is SM2; the P10 text returned here is sent to the CA by
            // getCert.
            p10_req = app.certSupport.requestP10WitchCredential(subject, authpin, keySize, genP10Type);
        } catch (PNXCertException e) {
            Log.i(tag, "证书申请失败");
            app.deleteErrorFile();
        }
    }

    public boolean getCert() {
        try {
            // The server needs certificate type, whitelist id, the P10 request, device number and
            // subject to issue the certificate.
            Map<String, String> params = new HashMap<String, String>();
            params.put("certType", certType); //证书类型
            params.put("whiteListId", whiteId); //白名单id
            params.put("p10", p10_req);
            params.put("deviceNum", deviceNum);
            params.put("certSubject", subject);

            HttpUtil http = new HttpUtil();
            String json = http.post(downWaitApplyCertPath, params);
            // A null or empty body is treated the same as a server rejection.
            if (json == null || "".equals(json)) {
                err = "获取证书失败";
                app.deleteErrorFile();
                Log.i(tag, "获取证书失败");
                myHandler.sendEmptyMessage(0);
                return false;
            }
            JSONObject js = new JSONObject(json);
            // A "flag" of "0" means success; any other value carries a "message" that becomes err.
            // getString throws JSONException when a key is missing, which the catch below handles.
            if (js.getString("flag").equals("0")) {
                certSn = js.getString("certSn");
                p7b = js.getString("p7b");
                doubleP7b = js.getString("doubleP7b");
                doubleEncryptedSessionKey = js.getString("doubleEncryptedSessionKey");
                doubleEncryptedPrivateKey = js.getString("doubleEncryptedPrivateKey");
                sessionKeyAlg = js.getString("sessionKeyAlg");

                return true;
            } else {
                err = js.getString("message");
                app.deleteErrorFile();
                Log.i(tag, err);
                myHandler.sendEmptyMessage(0);
                return false;
            }
        } catch (HttpException | IOException e) {
            showToast("网络连接失败");
            app.deleteErrorFile();
        } catch (JSONException e) {
            showToast("解析失败");
            app.deleteErrorFile();
            Log.e(tag, "json解析失败", e);
        }
        return false;
    }

    /**
     * Looks up the order's payment state and leaves the outcome in flag, err and payState instead
     * of returning it; the caller reads those fields as soon as this method returns.
     */
    public void orderQuery() {
        DlgWait wait = new DlgWait();
        wait.showWait(context, "正在查询订单", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("applyType", applyType); //申请类型
                    params.put("certType", certType); //证书类型
                    params.put("whiteListId", whiteId); //白名单id
                    params.put("certSubject", subject);

                    HttpUtil http = new HttpUtil();
                    String json = http.post(orderQueryPath, params);
                    if (json == null || "".equals(json)) {
                        err = "订单查询失败";
                        flag = false;
                        return;
                    }
                    JSONObject js = new JSONObject(json);
                    // Success here sets only payState; order details come from getPayOrderInfo.
                    if (js.getString("flag").equals("0")) {
                        payState = js.getString("payState");
                        flag = true;
                    } else {
                        err = js.getString("message");
                        flag = false;
                    }
                } catch (HttpException e) {
                    err = "网络连接失败";
                    flag = false;
                } catch (IOException e) {
                    err = "网络连接失败";
                    flag = false;
                } catch (JSONException e) {
                    err = "JSON解析失败";
                    flag = false;
                }
            }
        });
    }

    /**
     * Fetches order number, submit date and fee for PayTypeActivity, reporting through flag and
     * err the same way orderQuery does.
     */
    public void getPayOrderInfo() {
        DlgWait wait = new DlgWait();
        wait.showWait(context, "正在获取订单信息", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("applyType", applyType); //申请类型
                    params.put("certType", certType); //证书类型
                    params.put("whiteListId", whiteId); //白名单id
                    params.put("certSubject", subject);

                    HttpUtil http = new HttpUtil();
                    String json = http.post(getPayOrderInfoPath, params);
                    if (json == null || "".equals(json)) {
                        err = "获取订单信息失败";
                        flag = false;
                        return;
                    }

                    JSONObject js = new JSONObject(json);
                    if (js.getString("flag").equals("0")) {
                        orderNo = js.getString("orderNo");
                        submitDate = js.getString("submitDate");
                        payFee = js.getString("payFee");
                        flag = true;
                    } else {
                        err = js.getString("message");
                        flag = false;
                    }
                } catch (HttpException e) {
                    err = "网络连接失败";
                    flag = false;
                } catch (IOException e) {
                    err = "网络连接失败";
                    flag = false;
                } catch (JSONException e) {
                    err = "JSON解析失败";
                    flag = false;
                }
            }
        });
    }


    /**
     * Confirms the newly imported certificate with the CA, sending an empty oldCertSn and
     * appConfig.OPTTYPE_ADD as the apply type.
     */
    public boolean checkCert(String certSn) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("certSn", certSn); //证书序列号
            params.put("oldCertSn", "");
            params.put("applyType", appConfig.OPTTYPE_ADD); //申请方式

            HttpUtil http = new HttpUtil();
            String json = http.post(certapplyCallBackPath, params);
            if (json == null || "".equals(json)) {
                err = "证书申请回调失败";
                Log.i(tag, "证书申请回调失败");
                myHandler.sendEmptyMessage(0);
                return false;
            }

            JSONObject js = new JSONObject(json);
            // On success the certificate list is refreshed before true is returned to certApply.
            if (js.getString("flag").equals("0")) {
                app.refreshCert();
                Log.i(tag, "证书申请回调成功");
                return true;
            } else {
                // A rejection uses a fixed error text; the server's message is not read.
                err = "证书申请回调失败";
                Log.i(tag, "证书申请回调失败");
                myHandler.sendEmptyMessage(0);
                return false;
            }
        } catch (HttpException | IOException e) {
            showToast("网络连接失败");
        } catch (JSONException e) {
            showToast("解析失败");
            Log.e(tag, "json解析失败", e);
        }
        return false;
    }

    /**
     * Follows the same verify, pay and enroll sequence as the button handler, but gets the PIN by
     * decrypting data stored for fingerprint use.
     */
    public class AuthenticationCallback implements FingerprintUtil.SimpleAuthenticationCallback {

        @Override
        public void onAuthenticationSucceeded() {
            authPwd = EncryptUtil.decrypt(EncryptUtil.getPinEncryptData(context));
            // An empty decryption result stops here with a toast, before verifyPwd is called.
            if (authPwd.length() == 0) {
                showToast("指纹验证成功获取PIN码失败");
                return;
            } else {
                try {
                    flag = app.certSupport.verifyPwd("", authPwd);
                } catch (PNXCertException e1) {
                    e1.printStackTrace();
                    flag = false;
                    err = e1.getErrorDesc();
                }
            }
            //验证authpass
            if (!flag) {
                MessageBox msgBox = new MessageBox();
                msgBox.ShowDialog(context, "提示", err);
                return;
            } else {
                showToast("验证成功");
                // Same payment branching as the button: paid orders enroll now, unpaid ones open
                // PayTypeActivity and continue in onActivityResult.
                if ("1".equals(isPay)) {
                    orderQuery();
                    if (!flag) {
                        showToast(err);
                        return;
                    } else {
                        if (app.PAY_STATE_SUCCESS.equals(payState))
                            certApply();
                        else {
                            getPayOrderInfo();
                            if (!flag) {
                                showToast(err);
                                return;
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("orderNo", orderNo);
                                intent.putExtra("submitDate", submitDate);
                                intent.putExtra("payFee", payFee);
                                intent.setClass(context, PayTypeActivity.class);
                                startActivityForResult(intent, PAY_STATE_CODE);
                            }
                        }
                    }
                } else
                    certApply();
            }
        }

        @Override
        public void onAuthenticationFail(String s) {
            // An empty failure text is replaced by a default retry prompt.
            if ("".equals(s)) {
                s = "指纹验证失败，请重新尝试";
            }
            showToast(s);
        }

        @Override
        public void onAuthenticationByPin() {

        }

    }

    /**
     * Shows the success dialog; it cannot be cancelled, so btn_sure is the only way out, and it
     * opens MainActivity with fragNum 1 and finishes this screen.
     */
    public void alertTip() {
        alert = new Dialog(this);
        alert.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.frame_success, null);
        alert.setContentView(layout);
        TextView apply_tip = layout.findViewById(R.id.apply_tip);
        Button btn_sure = layout.findViewById(R.id.btn_sure);
        apply_tip.setText("证书申请成功");

        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("fragNum", 1);
                intent.putExtras(bundle);
                intent.setClass(context, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        Window dialogWindow = alert.getWindow();
        // The transparent window background lets the frame_success layout supply the dialog's
        // visible shape.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        dialogWindow.setGravity(Gravity.CENTER);

        // With centre gravity, a y of -20 shifts the dialog 20 pixels above the centre of the
        // screen.
        lp.y = -20;
        dialogWindow.setAttributes(lp);
        alert.show();
    }

    public void back(View v) {
        finish();
    }

    /**
     * The back key is consumed and routed to back(), which finishes this screen; all other keys
     * get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
