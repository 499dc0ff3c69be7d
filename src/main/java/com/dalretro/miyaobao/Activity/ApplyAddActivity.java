/*
 * Applies for a new certificate after checking the user's PIN, which is either typed or recovered
 * through a fingerprint. When payment is required, it queries the order state over HTTP. It then
 * either applies at once or sends the order details to PayTypeActivity and resumes in
 * onActivityResult. Applying fetches the subject if the intent lacked one, builds a P10 request,
 * posts it to download the certificate, imports it, confirms it with a callback request and
 * records it in the app database. Steps share results through fields such as flag, err and the
 * downloaded parts, and report to the UI through myHandler messages 0 (show err) and 1 (success
 * dialog).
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
import cn.com.talvevo.mctk.common.util.CommonUtil;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.EncryptUtil;
import com.dalretro.miyaobao.util.FingerprintUtil;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：证书增加申请
 */
public class ApplyAddActivity extends BaseActivity {

    private String tag = "ApplyAddActivity";
    EditText et_auth_pwd;
    TextView apply_type;
    Button btn_apply;
    /**
     * PIN from the text field or from the fingerprint decrypt. The same value verifies the PIN,
     * protects the P10 key pair and imports the certificate, so all three steps see one PIN.
     */
    String authPwd;
    Dialog alert;
    /**
     * Taken from intent extras; if any of the three is empty, certApply refills all three from
     * getSubject before building the request.
     */
    String subject, userId, certAlg;
    String idCard, userName, phoneNum, deviceNum, deviceOsVersion,
            deviceName;

    /**
     * Tab index passed back to MainActivity by back(); stays 0 when the intent has no extras.
     */
    int fragNum = 0;

    /**
     * genP10Req and getCert fill these; importCertWithP7b and checkCert then consume them in the
     * same certApply run.
     */
    String p10_req, p7b, doubleEncryptedSessionKey, doubleP7b, doubleEncryptedPrivateKey, certSn, sessionKeyAlg;
    /**
     * isPay "1" selects the payment path; orderQuery sets payState, and getPayOrderInfo sets the
     * three order values forwarded to PayTypeActivity.
     */
    String isPay, payState, orderNo, submitDate, payFee;
    /**
     * Relative server paths; initData prefixes each with app.caPath in place, so they hold full
     * URLs only after initData and would gain a second prefix if it ran again.
     */
    private String getSubjectOtherPath = "getSubjectOther";
    private String certDownOtherPath = "certDownOther";
    private String certapplyCallBackPath = "certapplyCallBack";
    private String publicProjectInfoorderQueryPath = "publicProjectInfoorderQuery";
    private String getPubliInfoPayOrderInfoPath = "getPubliInfoPayOrderInfo";
    private Handler myHandler;
    /**
     * Message of the most recent failing step, shown by handler message 0 or by a toast in the
     * click and fingerprint paths.
     */
    private String err;
    /**
     * 支付返回码
     */
    public static final int PAY_STATE_CODE = 200;
    /**
     * Shared success flag, written in turn by PIN verification, orderQuery, getPayOrderInfo,
     * getSubject and import; callers read it right after each step returns.
     */
    boolean flag = false;
    Intent intent;

    @Override
    protected void initData() {
        super.initData();

        getSubjectOtherPath = app.caPath + getSubjectOtherPath;
        certDownOtherPath = app.caPath + certDownOtherPath;
        certapplyCallBackPath = app.caPath + certapplyCallBackPath;
        publicProjectInfoorderQueryPath = app.caPath + publicProjectInfoorderQueryPath;
        getPubliInfoPayOrderInfoPath = app.caPath + getPubliInfoPayOrderInfoPath;

        // User details are read once here and reused as request parameters by getSubject, getCert
        // and addDBCertInfo.
        phoneNum = app.getUserInfo().getPhoneNum();
        userName = app.getUserInfo().getUserName();
        idCard = app.getUserInfo().getIdCard();
        deviceNum = app.getUserInfo().getDeviceNum();
        intent = getIntent();
        subject = intent.getStringExtra("subject");
        userId = intent.getStringExtra("userId");
        certAlg = intent.getStringExtra("certAlg");
        isPay = intent.getStringExtra("isPay");

        // Handler built without a looper binds to the thread that runs initData, so the UI work
        // for messages sent from the apply steps happens on that thread.
        myHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Clears the PIN field on every message, success or failure, so a finished attempt
                // never leaves the PIN on screen.
                et_auth_pwd.setText("");
                if (msg.what == 0) {
                    MessageBox messageBox = new MessageBox();
                    messageBox.ShowDialog(context, "提示", err);
                }
                if (msg.what == 1) {
                    // The success dialog is posted as a further task on the same handler, so it is
                    // built after the current message has been handled.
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
        setContentView(R.layout.activity_apply);
        et_auth_pwd = findViewById(R.id.et_auth_pwd);
        apply_type = findViewById(R.id.apply_type);
        btn_apply = findViewById(R.id.btn_apply);


        // Bundle.getInt returns 0 when the key is missing, matching the field's default.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fragNum = extras.getInt("fragNum");
        }
        CheckBox checkBox = findViewById(R.id.pinHideCheckBox);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // 显示为普通文本模式
                    et_auth_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    //显示为密码模式
                    et_auth_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                //以下代码解决触发这个操作时最后光标消失的问题
                et_auth_pwd.setSelection(et_auth_pwd.getText().length());
            }
        });

        apply_type.setText(app.CERTAPPLY_CN);

        btn_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authPwd = et_auth_pwd.getText().toString().trim();
                // Trim first, so a PIN of only spaces such as "  " becomes "" and is rejected here
                // before any library call.
                if (authPwd.length() == 0) {
                    showToast("证书PIN码不能为空");
                    return;
                }


                // On exception err takes the library's description; a plain false shows this text.
                err = "证书PIN码错误";
                try {
                    flag = app.certSupport.verifyPwd("", authPwd);
                } catch (PNXCertException e) {
                    e.printStackTrace();
                    flag = false;
                    err = e.getErrorDesc();
                }

                if (!flag) {
                    MessageBox messageBox = new MessageBox();
                    messageBox.ShowDialog(context, "提示", err);
                    // Wrong PIN clears the field so the user retypes it instead of editing the
                    // rejected value.
                    et_auth_pwd.getText().clear();
                    return;
                }

                // Payment path: orderQuery sets payState, flag and err, and this code reads them
                // right after the call returns.
                if ("1".equals(isPay)) {
                    orderQuery();
                    if (!flag) {
                        showToast(err);
                        return;
                    }

                    if (app.PAY_STATE_SUCCESS.equals(payState)) {//已支付直接申请证书
                        certApply();
                    } else {
                        getPayOrderInfo();// 获取订单信息
                        if (flag) {
                            Intent intent = new Intent();
                            intent.putExtra("orderNo", orderNo);
                            intent.putExtra("submitDate", submitDate);
                            intent.putExtra("payFee", payFee);
                            intent.setClass(context, PayTypeActivity.class);
                            // The payment screen's answer returns to onActivityResult under
                            // PAY_STATE_CODE.
                            startActivityForResult(intent, PAY_STATE_CODE);
                        } else {
                            showToast(err);
                        }
                    }

                } else {
                    certApply();
                }
            }
        });

        // Fingerprint unlock runs only when the app has it enabled and on API 23 (M) or later; the
        // typed PIN path stays available either way.
        if (app.isFingerPrint && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintUtil fpUtil = new FingerprintUtil(context);
            fpUtil.setCallback(new AuthenticationCallback());
            // Decrypt purpose matches the later EncryptUtil.decrypt of the stored PIN in
            // onAuthenticationSucceeded.
            fpUtil.setPurpose(KeyProperties.PURPOSE_DECRYPT);
            fpUtil.verifyFingerPrint(context);
        }
    }

    /**
     * Fingerprint callbacks; a successful scan repeats the click handler's path using the stored
     * PIN instead of the typed one.
     */
    public class AuthenticationCallback implements FingerprintUtil.SimpleAuthenticationCallback {
        @Override
        public void onAuthenticationSucceeded() {
            // The stored encrypted PIN is decrypted; an empty result means no usable PIN was
            // recovered, and the flow stops with a toast.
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
                MessageBox messageBox = new MessageBox();
                messageBox.ShowDialog(context, "提示", err);
                return;
            }

            // Same branching as the button: an already paid order applies at once, otherwise the
            // order details go to PayTypeActivity.
            if ("1".equals(isPay)) {
                orderQuery();
                if (!flag) {
                    showToast(err);
                    return;
                }

                if (app.PAY_STATE_SUCCESS.equals(payState)) {//已支付直接申请证书
                    certApply();
                } else {
                    getPayOrderInfo();// 获取订单信息
                    if (flag) {
                        Intent intent = new Intent();
                        intent.putExtra("orderNo", orderNo);
                        intent.putExtra("submitDate", submitDate);
                        intent.putExtra("payFee", payFee);
                        intent.setClass(context, PayTypeActivity.class);
                        startActivityForResult(intent, PAY_STATE_CODE);
                    } else {
                        showToast(err);
                    }
                }

            } else {
                certApply();
            }
        }

        @Override
        public void onAuthenticationFail(String errString) {
            // An empty error string from the fingerprint layer is replaced by a default retry
            // message so the toast is never blank.
            if ("".equals(errString)) {
                errString = "指纹验证失败，请重新尝试";
            }
            showToast(errString);
        }

        /**
         * Choosing PIN entry needs no action, since the PIN field and apply button are already on
         * screen.
         */
        @Override
        public void onAuthenticationByPin() {
        }
    }

    /**
     * Asks the cert library for a P10 request over subject, PIN, key size and algorithm, storing
     * the result in p10_req.
     */
    public void genP10Req(String subject, String pinCode, int keySize,
                          String algType) {
        // Reset first so a failed call leaves null, which certApply checks to detect failure.
        p10_req = null;
        try {
            p10_req = app.certSupport.requestP10WitchCredential(subject, pinCode, keySize,
                    algType);
        } catch (PNXCertException e) {
            // The exception is only logged; the null p10_req is what reports the failure to
            // certApply.
            Log.i(tag, "证书申请失败");
        }
    }

    /**
     * Runs the whole apply sequence inside a wait dialog: subject, P10, download, import,
     * callback, database record, then the success message. Each step returns early on failure,
     * having already reported its error.
     */
    public void certApply() {
        // Without network the user only sees the tip and nothing is requested.
        if (!app.hasNet) {
            app.showNetTip();
            return;
        }
        DlgWait dlgWait = new DlgWait();
        dlgWait.showWait(context, "正在申请证书...", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                try {
                    // Any one of the three missing triggers a server lookup that replaces all
                    // three.
                    if (CommonUtil.isEmpty(subject) || CommonUtil.isEmpty(userId)
                            || CommonUtil.isEmpty(certAlg)) {
                        flag = getSubject();
                    } else {
                        flag = true;
                    }
                    if (!flag) {
                        return;
                    }

                    // certAlg drives key type. "RSA--2048" gives keySize 2048 and RSA; a value
                    // without "RSA" anywhere gives keySize 0 and SM2.
                    int keySize = 0;
                    String algType = "SM2";
                    if (certAlg.indexOf("RSA") != -1) {
                        keySize = Integer.parseInt(certAlg.replace("RSA--", ""));
                        algType = "RSA";
                    } else {
                        algType = "SM2";
                    }
                    genP10Req(subject, authPwd, keySize, algType);
                    if (p10_req == null) {
                        showToast("产生P10申请书失败");
                        return;
                    }
                    // getCert already reported its failure and cleaned up through
                    // app.deleteErrorFile, so this only stops.
                    if (!getCert()) {
                        return;
                    }

                    // Import uses the same algType chosen for the P10, plus the encrypted key
                    // parts from getCert.
                    flag = app.certSupport.importCertWithP7b(authPwd,
                            algType, p7b, doubleP7b, doubleEncryptedPrivateKey, sessionKeyAlg,
                            doubleEncryptedSessionKey);
                    if (!flag) {
                        showToast("证书下载失败");
                        return;
                    }
                    // The server callback must confirm the new serial before the certificate is
                    // recorded locally.
                    if (!checkCert(certSn)) {
                        return;
                    }
                    // Recorded as a user certificate with its algorithm and the ID card number,
                    // only after the callback succeeded.
                    app.addDBCertInfo(certSn, app.USER_TYPE_USER, certAlg, idCard);


                    Log.i(tag, "证书申请成功");
                    app.initCert();// 获取证书
                    // Message 1 makes the handler clear the PIN and show the success dialog.
                    myHandler.sendEmptyMessage(1);
                } catch (PNXCertException e) {
                    Log.i(tag, "证书申请失败");
                    err = e.getErrorDesc();
                    myHandler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Posts phone number, name and ID card to the server. A "flag" of "0" fills subject, userId
     * and certAlg and returns true. Any other result returns false after reporting.
     */
    public boolean getSubject() {
        String resp = "";
        try {
            HttpUtil httpUtil = new HttpUtil();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("phoneNum", phoneNum);
            map.put("userName", userName);
            map.put("cardNum", idCard);

            resp = httpUtil.post(getSubjectOtherPath, map);
            // A null or empty body counts as failure with a fixed message.
            if (resp != null && !"".equals(resp)) {
                JSONObject jsonObject = new JSONObject(resp);
                if (jsonObject.getString("flag").equals("0")) {//成功
                    subject = jsonObject.getString("subjectOrSubjectRule");
                    userId = jsonObject.getString("userId");
                    certAlg = jsonObject.getString("secretType");
                    Log.i(tag, "获取证书主题成功");
                    return true;
                } else {
                    err = jsonObject.getString("message");
                    Log.i(tag, err);
                    myHandler.sendEmptyMessage(0);
                    return false;
                }
            } else {
                err = "获取证书主题失败";
                Log.i(tag, "获取证书主题失败");
                myHandler.sendEmptyMessage(0);
                return false;
            }

        } catch (HttpException e) {
            showToast("网络连接失败");
        } catch (IOException e) {
            showToast("网络连接失败");
        } catch (JSONException e) {
            showToast("解析失败");
            Log.e(tag, "json解析失败", e);
        }
        return false;
    }

    /**
     * Posts the P10 with userId, device number and subject. On "flag" "0" it stores the serial,
     * both P7b blobs, the encrypted session and private keys and the session key algorithm for the
     * import step.
     */
    public boolean getCert() {
        String resp = "";
        try {
            HttpUtil httpUtil = new HttpUtil();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("userId", userId);
            map.put("p10", p10_req);
            map.put("deviceNum", deviceNum);
            map.put("certSubject", subject);

            resp = httpUtil.post(certDownOtherPath, map);
            if (resp != null && !"".equals(resp)) {
                JSONObject jsonObject = new JSONObject(resp);
                if (jsonObject.getString("flag").equals("0")) {//成功
                    certSn = jsonObject.getString("certSn");
                    p7b = jsonObject.getString("p7b");
                    doubleP7b = jsonObject.getString("doubleP7b");
                    doubleEncryptedSessionKey = jsonObject.getString("doubleEncryptedSessionKey");
                    doubleEncryptedPrivateKey = jsonObject.getString("doubleEncryptedPrivateKey");
                    sessionKeyAlg = jsonObject.getString("sessionKeyAlg");
                    return true;
                } else {
                    err = jsonObject.getString("message");
                    // app.deleteErrorFile is called on every failure path of this method, server
                    // or network, and never on success.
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

        } catch (HttpException e) {
            showToast("网络连接失败");
            app.deleteErrorFile();
        } catch (IOException e) {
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
     * Tells the server the new serial was installed, as an add with an empty old serial. Success
     * refreshes the app's certificate list.
     */
    public boolean checkCert(String certSn) {
        String resp = "";
        try {
            HttpUtil httpUtil = new HttpUtil();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("certSn", certSn);
            map.put("oldCertSn", "");
            map.put("applyType", app.OPTTYPE_ADD);


            resp = httpUtil.post(certapplyCallBackPath, map);
            if (resp != null && !"".equals(resp)) {
                JSONObject jsonObject = new JSONObject(resp);
                if (jsonObject.getString("flag").equals("0")) {//成功
                    app.refreshCert();
                    Log.i(tag, "证书申请回调成功");
                    return true;
                } else {
                    // A server rejection here shows a fixed message; the response's own message is
                    // not read.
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

        } catch (HttpException e) {
            showToast("网络连接失败");
        } catch (IOException e) {
            showToast("网络连接失败");
        } catch (JSONException e) {
            showToast("解析失败");
            Log.e(tag, "json解析失败", e);
        }
        return false;
    }


    /**
     * Looks up the order state for the subject. Results go only through payState, flag and err,
     * with no toast or handler message, so the caller must report failures.
     */
    public void orderQuery() {
        DlgWait dlgWait = new DlgWait();
        dlgWait.showWait(context, "正在查询订单", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                String resp = "";
                try {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("certSubject", subject);

                    HttpUtil httpUtil = new HttpUtil();
                    resp = httpUtil.post(publicProjectInfoorderQueryPath, map);
                    if (resp != null && !"".equals(resp)) {
                        JSONObject jsonObject = new JSONObject(resp);
                        if (jsonObject.getString("flag").equals("0")) {//成功
                            // payState is compared with app.PAY_STATE_SUCCESS by the caller to
                            // decide between applying and paying.
                            payState = jsonObject.getString("payState");
                            flag = true;
                        } else {
                            err = jsonObject.getString("message");
                            flag = false;
                        }
                    } else {
                        err = "订单查询失败";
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
     * Fetches order number, date and fee for the subject and user. Like orderQuery it reports only
     * through flag and err, leaving display to the caller.
     */
    public void getPayOrderInfo() {
        DlgWait dlgWait = new DlgWait();
        dlgWait.showWait(context, "正在获取订单信息", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                String resp = "";
                try {

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("certSubject", subject);
                    map.put("userId", userId);

                    HttpUtil httpUtil = new HttpUtil();
                    resp = httpUtil.post(getPubliInfoPayOrderInfoPath, map);
                    if (resp != null && !"".equals(resp)) {
                        JSONObject jsonObject = new JSONObject(resp);
                        if (jsonObject.getString("flag").equals("0")) {//成功

                            orderNo = jsonObject.getString("orderNo");// 订单编号
                            submitDate = jsonObject.getString("submitDate");// 订单日期
                            payFee = jsonObject.getString("payFee");// 订单金额
                            flag = true;
                        } else {
                            err = jsonObject.getString("message");
                            flag = false;
                        }
                    } else {
                        err = "获取订单信息失败";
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
     * Only a PAY_STATE_CODE request returning result code 100 is handled. The string extra "true"
     * means paid and starts certApply; anything else shows a payment failure through message 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PAY_STATE_CODE
                && resultCode == 100) {
            // 支付完成,判断成功或者失败
            String payStateResult = data.getStringExtra("payStateResult");
            if ("true".equals(payStateResult)) {
                //支付成功
                certApply();
            } else {
                //支付失败
                err = "支付失败";
                myHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Shows a non-cancelable success dialog, so its button is the only way out. The button opens
     * MainActivity on fragNum 1 and finishes this screen.
     */
    public void alertTip() {
        alert = new Dialog(this);
        alert.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.frame_success, null);
        alert.setContentView(v);
        TextView tip = v.findViewById(R.id.apply_tip);
        Button btn_sure = v.findViewById(R.id.btn_sure);
        tip.setText("证书申请成功");
        btn_sure.setOnClickListener(new Button.OnClickListener() {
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

        // A transparent window background lets the inflated layout's own shape show.
        Window dialogWindow = alert.getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值

        dialogWindow.setGravity(Gravity.CENTER);
        // With CENTER gravity, y is an offset from the centre, so -20 raises the dialog 20 pixels
        // above centre.
        p.y = -20;    //新位置

        dialogWindow.setAttributes(p);
        // 显示
        alert.show();
    }

    /**
     * Returns to MainActivity on the tab given by fragNum and finishes, so this screen is not left
     * on the back stack.
     */
    public void back(View view) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("fragNum", fragNum);
        intent.putExtras(bundle);
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key is consumed and routed through back(), so the MainActivity tab is restored
        // rather than simply popping this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
