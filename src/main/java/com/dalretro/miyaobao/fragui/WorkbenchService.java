/*
 * Bridges a web page to on-device certificate operations: signing, verifying, encrypting and
 * decrypting data with a certificate the user picks and unlocks with a PIN. The sign, verify,
 * encrypt and decrypt entry points only store their inputs, a callback name and a service type in
 * fields, then open the certificate chooser. Choosing a certificate opens the PIN dialog, and
 * checkPin runs the stored operation through MCTKUtil, posts an operation log and sends the result
 * to the page's JavaScript callback. simpleSign, simpleVerify and checkIsUse answer directly
 * instead, and checkIsUse stores the system flag that every later log carries.
 */
package com.dalretro.miyaobao.fragui;

import android.app.Dialog;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;

import com.dalretro.miyaobao.Activity.WebViewActivity;
import com.dalretro.miyaobao.AppConfig;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.SystemInfo;
import com.dalretro.miyaobao.ui.CertView;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.ui.ProgressWebView;
import com.dalretro.miyaobao.util.EncryptUtil;
import com.dalretro.miyaobao.util.MCTKUtil;
import com.dalretro.miyaobao.vo.PNXSelectCertItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkbenchService {
    WebViewActivity webViewActivity;
    ProgressWebView webview;
    /**
     * Snapshot of app.certlist, taken again at each entry point, so certificates loaded after
     * construction are still seen.
     */
    List<PNXSelectCertItem> certlist = null;
    AppConfig app;
    /**
     * The certificate chosen in the chooser, or found by serial number in simpleSign; checkPin
     * runs the operation as this certificate.
     */
    PNXSelectCertItem certItem = null;
    Dialog pinAlert;
    CertView view_cert;

    /**
     * Starts as SHA1 and becomes SM3 once a certificate whose key type contains SM2 is unlocked;
     * nothing here sets it back to SHA1 for this instance.
     */
    String digestAlg = "SHA1";
    String pubCert = "";
    byte[] srcDataByte = null;
    byte[] signedData = null;
    /**
     * Names of the page's global JavaScript functions that receive each asynchronous result
     * through invokeJS.
     */
    String signCallback = "signCallback";
    String verifyCallback = "verifyCallback";
    String encryptCallback = "encryptCallback";
    String decryptCallback = "decryptCallback";
    /**
     * callback and serviceType hold the latest entry point's choice until checkPin reads them, so
     * a second call before the PIN is confirmed replaces the first.
     */
    String callback = "";
    String serviceType = "";
    Dialog certAlert;
    /**
     * These finals are initialised with constants, which makes them constant variables that
     * checkPin's switch can use as case labels.
     */
    final String signService = "sign";
    final String verifyService = "verify";
    final String encryptService = "encrypt";
    final String decryptService = "decrypt";

    /**
     * Inputs stored by the entry points and read later by checkPin; decrypt sets only srcDataByte,
     * and encrypt sets only srcData.
     */
    String srcData;
    String signResultData = null;
    String rsa;
    String sm2;

    private String systemName = "";
    /** The flag of the last checkIsUse, the system the operation logs name. */
    private String systemFlag = "";
    private String operationName = "";
    private String busDes = "";
    /**
     * Sent unchanged as optType in every operation log.
     */
    private String optType = "2";
    /**
     * Endpoint names that the constructor turns into full addresses by prefixing app.caPath.
     */
    private String getIsUse = "getIsUseByAppId";
    private String saveCertappLogs = "saveCertappLogs";

    public WorkbenchService(WebViewActivity webViewActivity, ProgressWebView webview) {
        this.webViewActivity = webViewActivity;
        this.webview = webview;
        this.signResultData = null;
        app = ((AppConfig) webViewActivity.getApplication());
        // The shared certificate list is loaded only once per application, by whichever service is
        // built first.
        if (app.certlist == null) {
            app.initCert();
            //初始化证书信息
        }
        // Done once per instance, so getIsUse becomes app.caPath followed by "getIsUseByAppId".
        getIsUse = app.caPath + getIsUse;
        saveCertappLogs = app.caPath + saveCertappLogs;
    }

    public void sign(String srcData, String isBase64, String rsa, String sm2, String bueDes) {
        busDes = bueDes;
        this.srcData = srcData;
        // Only the exact string "1" selects Base64 decoding; any other value, including "true",
        // signs the raw text bytes.
        this.srcDataByte = isBase64.equals("1") ? Base64.decode(srcData) : srcData.getBytes();
        this.rsa = rsa;
        this.sm2 = sm2;
        this.callback = this.signCallback;
        this.serviceType = signService;
        // Returns at once; the signature reaches the page later through signCallback, once the
        // user picks a certificate and enters the PIN.
        selectCertList();
    }

    public String simpleSign(String srcData, String isBase64, String rsa, String sm2, String bueDes, String pin) throws Exception {
        JSONObject json = new JSONObject();
        busDes = bueDes;
        this.srcData = srcData;
        // Returns a JSON string in every outcome: the signer's result on success, or a flag of
        // "-1" with a message at the first check that fails.
        this.srcDataByte = isBase64.equals("1") ? Base64.decode(srcData) : srcData.getBytes("UTF-8");
        this.rsa = rsa;
        this.sm2 = sm2;

        // Checks run in order: certificate list, network, matching certificate, hold status, empty
        // PIN, then PIN match.
        certlist = app.certlist;

        if (certlist == null) {
            json.put("flag", "-1");
            json.put("message", "证书列表为空");
            return json.toString();
        }
        if (!app.hasNet) {
            json.put("flag", "-1");
            json.put("message", "无网络连接");
            return json.toString();
        }

        if (certlist != null) {
            certListInit();
            certItem = null;
            // Matches on webViewActivity.certSn with no break, so if two entries share that serial
            // number the later one is used.
            for (int i = 0; i < certlist.size(); i++) {
                if (certlist.get(i).getSerialNum().equals(webViewActivity.certSn)) {
                    certItem = certlist.get(i);
                }
            }
        }
        if (certItem == null) {
            json.put("flag", "-1");
            json.put("message", "证书不存在，请先申请证书");
            return json.toString();
        }
        // The page calls this on the bridge thread: the check's wait dialog runs on the UI thread.
        FutureTask<Boolean> usable = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.checkCertBeInHold(webViewActivity, certItem.getSerialNum());
            }
        });
        webViewActivity.runOnUiThread(usable);
        // get() blocks the calling thread until the UI thread has run the hold check and produced
        // its answer.
        if (!usable.get()) {
            // 检查该证书是否被冻结
            json.put("flag", "-1");
            json.put("message", "该证书已被冻结，不能进行业务操作");
            return json.toString();
        }
        if (pin.equals("")) {
            json.put("flag", "-1");
            json.put("message", "证书PIN码不能为空");
            return json.toString();
        }
        // The PIN is compared with the stored, encrypted PIN after decryption, not checked through
        // app.certSupport as checkPin does.
        if (EncryptUtil.decrypt(EncryptUtil.getPinEncryptData(webViewActivity)).equals(pin)) {
            app.cert = certItem;
            app.certPwd = pin;
            // A key type containing "SM2" anywhere, for example "SM2" or "SM2_256", switches the
            // digest to SM3.
            if (app.cert.getCertEntry().getKeyType().indexOf("SM2") != -1) {
                this.digestAlg = "SM3";
            }

            MCTKUtil mctkUtil = new MCTKUtil(app, webViewActivity);
            String result = mctkUtil.sign(sm2, rsa, srcDataByte);
            operationName = "签名";
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("certSn", app.cert.getSerialNum());
            dataMap.put("systemFlag", systemFlag);
            dataMap.put("operationName", operationName);
            dataMap.put("busDes", operationName);
            dataMap.put("optType", optType);

            HttpUtil httpUtil = new HttpUtil();
            // Here a failed log post replaces the signature with an error JSON, while checkPin
            // still delivers the result when its log post fails.
            try {
                httpUtil.post(saveCertappLogs, dataMap);
            } catch (Exception e) {
                json.put("flag", "-1");
                json.put("message", "回传操作日志失败");
                return json.toString();
            }

            return result;
        } else {
            json.put("flag", "-1");
            json.put("message", "pin码错误");
            return json.toString();
        }
    }

    /**
     * Looks up whether the given system may use the service and returns a map with "flag" and
     * either "systemName" or "message". Online, "0" means accepted, "1" means an empty reply or a
     * refusal from the server, and "2" means a connection or JSON parsing error. Offline, the
     * locally stored system information is used instead.
     */
    public Map<String, String> checkIsUse(String systemFlag) {
        // Stored before any check, so later logs carry this flag even when the lookup fails.
        this.systemFlag = systemFlag;
        Map<String, String> retMap = new HashMap<>();
        if (app.hasNet) {
            try {
                Map<String, String> dataMap = new HashMap<>();
                dataMap.put("systemFlag", systemFlag);
                HttpUtil httpUtil = new HttpUtil();
                String retStr = httpUtil.post(getIsUse, dataMap);
                // An empty or null reply counts as a refusal with flag "1", not as a connection
                // error.
                if (retStr == null || "".equals(retStr)) {
                    retMap.put("flag", "1");
                    retMap.put("message", "网络传输错误");
                    return retMap;
                }
                // getString throws JSONException when "flag" is absent, which reaches the "2"
                // branch below.
                JSONObject jo = new JSONObject(retStr);
                if (jo.getString("flag").equals("0")) {
                    systemName = jo.getString("systemName");
                    retMap.put("flag", "0");
                    retMap.put("systemName", systemName);
                } else {
                    retMap.put("flag", "1");
                    retMap.put("message", new JSONObject(retStr).getString("message"));
                }
            } catch (HttpException e) {
                retMap.put("flag", "2");
                retMap.put("message", "网络连接失败");
            } catch (IOException e) {
                retMap.put("flag", "2");
                retMap.put("message", "网络连接失败");
            } catch (JSONException e) {
                retMap.put("flag", "2");
                retMap.put("message", "json解析失败");
            }
        } else {
            // Offline, the system counts as usable only when local data exists for it and its
            // stored flag equals the one asked for.
            SystemInfo sysInfo = app.searchSystemInfo(systemFlag);
            if (sysInfo != null && systemFlag.equals(sysInfo.getSystemFlag())) {
                systemName = sysInfo.getSystemName();
                retMap.put("flag", "0");
                retMap.put("systemName", systemName);
            } else {
                retMap.put("flag", "1");
                retMap.put("message", "无网状态应用未下载!");
            }
        }
        return retMap;
    }

    public void verify(String srcData, String isBase64, String rsa, String sm2, String signResultData, String bueDes) {
        busDes = bueDes;
        this.srcData = srcData;
        this.srcDataByte = isBase64.equals("1") ? Base64.decode(srcData) : srcData.getBytes();
        this.rsa = rsa;
        this.sm2 = sm2;
        // The signature from the page is always Base64; only the source data depends on isBase64.
        this.signedData = Base64.decode(signResultData);
        this.callback = verifyCallback;
        this.serviceType = verifyService;
        selectCertList();
    }

    /**
     * Checks neither the certificate list, the network nor a PIN; the verification runs straight
     * against the given public certificate and secret type.
     */
    public String simpleVerify(String srcData, String isBase64, String rsa, String sm2, String signResultData, String bueDes, String pubCert, String secretType) throws Exception {
        busDes = bueDes;
        this.srcData = srcData;
        this.srcDataByte = isBase64.equals("1") ? Base64.decode(srcData) : srcData.getBytes("UTF-8");
        this.rsa = rsa;
        this.sm2 = sm2;
        this.signedData = Base64.decode(signResultData.getBytes());
        MCTKUtil mctkUtil = new MCTKUtil(app, webViewActivity);
        return mctkUtil.simpleVerify(sm2, rsa, srcDataByte, signedData, pubCert, secretType);
    }

    public void encrypt(String plainData, String isBase64, String bueDes) {
        busDes = bueDes;
        // The flag works the opposite way to sign: "false" means plain text, which is
        // Base64-encoded here, and any other value passes the data on unchanged.
        srcData = (isBase64.equals("false")) ? new String(Base64.encode(plainData.getBytes())) : plainData;
        this.callback = encryptCallback;
        this.serviceType = encryptService;
        selectCertList();
    }

    public void decrypt(String encryptedData) {
        // The ciphertext from the page must be Base64; the decoded bytes are decrypted in
        // checkPin.
        this.srcDataByte = Base64.decode(encryptedData);
        this.callback = decryptCallback;
        this.serviceType = decryptService;
        selectCertList();
    }

    /**
     * certList 选择数字证书
     */
    private void selectCertList() {
        // The page calls this on the bridge thread: dialogs and views are made on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            webViewActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectCertList();
                }
            });
            return;
        }
        certlist = app.certlist;
        if (certlist == null) {
            new MessageBox().ShowDialog(webViewActivity, "提示", "证书不存在，请先申请证书");
            return;
        }
        if (!app.hasNet) {
            new MessageBox().ShowDialog(webViewActivity, "提示", "无网络连接");
            return;
        }

        LayoutInflater mInflater = LayoutInflater.from(webViewActivity);
        View popupView = mInflater.inflate(R.layout.frame_choice, null);
        certAlert = new Dialog(webViewActivity);

        // With exactly one certificate the chooser is skipped and the PIN dialog opens directly,
        // unless that certificate is on hold.
        if (certlist != null && certlist.size() == 1) {
            certItem = certlist.get(0);
            if (!app.checkCertBeInHold(webViewActivity, certItem.getSerialNum())) {
                // 检查该证书是否被冻结
                new MessageBox().ShowDialog(webViewActivity, "提示", "该证书已被冻结，不能进行业务操作");
            } else {
                initPINView();
            }
            certAlert.dismiss();
            return;
        }
        //弹出选择证书框
        view_cert = popupView.findViewById(R.id.view_cert);
        view_cert.setCertList(certlist);

        certAlert.setContentView(popupView);
        certAlert.setCanceledOnTouchOutside(true);

        popupView.findViewById(R.id.line_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                certAlert.dismiss();
            }
        });
        popupView.findViewById(R.id.line_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The chooser closes before the selection is read; if nothing was selected,
                // getSelectCert's null ends the flow with no message and no callback.
                certAlert.dismiss();
                certItem = view_cert.getSelectCert();
                if (certItem != null) {
                    if (!app.checkCertBeInHold(webViewActivity, certItem.getSerialNum())) {
                        // 检查该证书是否被冻结
                        new MessageBox().ShowDialog(webViewActivity, "提示", "该证书已被冻结，不能进行业务操作");
                    } else {
                        initPINView();
                    }
                }
            }
        });
        Window dialogWindow = certAlert.getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.y = -20;//设置Y轴偏移量

        dialogWindow.setAttributes(lp);
        certAlert.show();
    }

    /**
     * Builds the PIN dialog for certItem, which must already be set; OK and the keyboard's Done
     * action both call checkPin, and Cancel only closes the dialog, so the page gets no callback.
     */
    public void initPINView() {
        Log.i("=========", " certItem:" + certItem.getSubject());
        pinAlert = new Dialog(webViewActivity);

        LayoutInflater mInflater = LayoutInflater.from(webViewActivity);
        View popupView = mInflater.inflate(R.layout.frame_pinma, null);

        pinAlert.setContentView(popupView);
        pinAlert.setCanceledOnTouchOutside(true);
        final EditText et_pwd1 = pinAlert.findViewById(R.id.et_update_pwd);
        CheckBox pinHide = pinAlert.findViewById(R.id.pinHideCheckBox);
        pinHide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //选择状态 显示明文--设置为可见的密码
                    et_pwd1.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else {
                    //默认状态 以密码形式显示
                    et_pwd1.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                }
                //切换后将EditText光标置于末尾
                et_pwd1.setSelection(et_pwd1.getText().length());
            }
        });
        et_pwd1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkPin();
                }
                // Returning false leaves the event unconsumed, so the editor's default handling of
                // the Done action still runs after checkPin.
                return false;
            }
        });

        popupView.findViewById(R.id.line_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pinAlert.dismiss();
            }
        });
        popupView.findViewById(R.id.line_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkPin();
            }
        });
        Window dialogWindow = pinAlert.getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.y = -20;//设置Y轴偏移量

        dialogWindow.setAttributes(lp);
        pinAlert.show();
    }

    /**
     * Runs on the UI thread from the PIN dialog. A blank PIN or a failed check shows a toast and
     * keeps the dialog open for another try; success closes it, runs the stored operation and
     * calls back into the page.
     */
    private void checkPin() {
        EditText et_pwd1 = pinAlert.findViewById(R.id.et_update_pwd);
        // Spaces at either end are trimmed, so a PIN made only of spaces counts as empty.
        String pwd = et_pwd1.getText().toString().trim();
        if (pwd.equals("")) {
            showToast("证书PIN码不能为空");

            return;
        }
        boolean verified = false;
        String errorDesc = null;
        try {
            // A PNXCertException leaves verified false and supplies the message that the toast
            // shows.
            verified = app.certSupport.verifyPwd("", pwd);
        } catch (PNXCertException e) {
            e.printStackTrace();
            errorDesc = e.getErrorDesc();
        }

        if (verified) {
            // The certificate and PIN are stored on the application before the network check, so
            // they stay set even when the operation does not run.
            pinAlert.dismiss();
            app.cert = certItem;
            app.certPwd = pwd;
            if (app.cert.getCertEntry().getKeyType().indexOf("SM2") != -1) {
                this.digestAlg = "SM3";
            }
            // Offline, the flow stops with a toast and the page's callback is never called.
            if (!app.hasNet) {
                showToast("无网络连接");
                return;
            }
            MCTKUtil mctkUtil = new MCTKUtil(app, webViewActivity);
            String result = "";
            // An unmatched serviceType leaves result as "", which invokeJS would turn into a call
            // with no argument.
            switch (serviceType) {
                case verifyService:
                    result = mctkUtil.verify(sm2, rsa, srcDataByte, signedData);
                    operationName = "验签";
                    break;
                case signService:
                    result = mctkUtil.sign(sm2, rsa, srcDataByte);
                    operationName = "签名";
                    break;
                case decryptService:
                    result = mctkUtil.decrypt(srcDataByte);
                    operationName = "解密";
                    break;
                case encryptService:
                    result = mctkUtil.encrypt(srcData);
                    operationName = "加密";
                    break;
                default:
                    break;
            }

            // The log records the certificate serial number, the flag stored by the last
            // checkIsUse and the operation name chosen in the switch.
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("certSn", app.cert.getSerialNum());
            dataMap.put("systemFlag", systemFlag);
            dataMap.put("operationName", operationName);
            dataMap.put("busDes", operationName);
            dataMap.put("optType", optType);

            HttpUtil httpUtil = new HttpUtil();
            // Posted off the UI thread, where the PIN dialog calls this; a log that fails to post is
            // dropped, and the page still gets its result.
            new DlgWait().showWait(webViewActivity, "", new DlgWait.WaitDo() {
                @Override
                public void waitDo() {
                    try {
                        httpUtil.post(saveCertappLogs, dataMap);
                    } catch (HttpException e) {
                    } catch (IOException e) {
                    }
                }
            });
            // Uses the callback name stored by the entry point, so sign results go to
            // signCallback, verify results to verifyCallback, and so on.
            invokeJS(this.callback, result);
        } else {
            showToast(errorDesc);
        }
    }

    /**
     * 执行JS方法
     */
    private void invokeJS(final String jsMethod, final String data) {
        //在主线程中使用webview调用JS方法
        webview.post(new Runnable() {
            @Override
            public void run() {
                // For example, jsMethod "signCallback" and data {"a":1} load
                // javascript:signCallback({"a":1}).
                webview.loadUrl("javascript:" + jsMethod + "(" + data + ")");
            }
        });
    }

    public void showToast(String msg) {
        Toast.makeText(webViewActivity, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Refreshes the local snapshot only; it does not reload the application's list the way
     * app.initCert does.
     */
    public void certListInit() {
        certlist = app.certlist;
    }
}
