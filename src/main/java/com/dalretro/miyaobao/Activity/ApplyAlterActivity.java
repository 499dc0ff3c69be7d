/*
 * Lets the user either replace an existing certificate or reset its PIN, the choice coming from
 * the apply type in the CertInfo extra. Once the PIN passes verification, typed in or recovered
 * after a fingerprint match, certApply runs inside a wait dialog. It builds a P10 request, posts
 * it to the CA endpoint for that apply type in getCert, imports the returned P7b material,
 * confirms the new serial through checkCert, and then updates the local database. The steps share
 * fields: getCert fills certSn, p7b and the key envelopes that the import reads, and err holds the
 * text shown when myHandler receives message 0, while message 1 opens the success dialog.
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

public class ApplyAlterActivity extends BaseActivity {
    private String tag = "ApplyAlterActivity";

    TextView apply_type;
    EditText et_auth_pwd;
    Button btn_apply;
    private Handler myHandler;

    String phoneNum;//手机号
    String applyType;//申请类型
    String userName;//用户名
    String idCard;//身份证号
    String subject;
    String certType;
    String certAlg;//证书算法
    String deviceNum;//设备编号
    String oldCertSn;//重置前和变更前所用证书
    String certSn;//申请后证书sn号

    String authPwd;
    CertInfo certInfo;
    private String err;
    /**
     * Written by genP10Req and read by getCert as the "p10" form value.
     */
    String p10_req;

    //服务器端接口路径
    private String changeCertPath = "changeCert";// 变更证书服务器端接口
    private String getMobileCertByForgetPassPath = "getMobileCertByForgetPass";//重置PIN码服务器端接口
    private String certapplyCallBackPath = "certapplyCallBack";//证书申请回调服务器端接口


    Dialog alert;//成功后提示
    String p7b;//证书
    String doubleP7b;//组合证书
    String doubleEncryptedPrivateKey;//信封后私钥
    String doubleEncryptedSessionKey;//信封后会话密钥
    String sessionKeyAlg;//会话密钥算法

    /**
     * Shared result flag, used for PIN verification and also for the certificate import result in
     * certApply.
     */
    boolean flag=false;

    @Override
    protected void initData() {
        super.initData();

        //获取上级页面提交信息
        Intent intent = this.getIntent();
        // The certInfo extra is required: its apply type, subject, serial, type and algorithm are
        // read right below.
        this.certInfo=(CertInfo) intent.getSerializableExtra("certInfo");  //接收信息
        // Each endpoint name becomes a full URL by prefixing app.caPath, so initData must run
        // before any request is posted.
        changeCertPath=app.caPath+changeCertPath;
        getMobileCertByForgetPassPath=app.caPath+getMobileCertByForgetPassPath;
        certapplyCallBackPath=app.caPath+certapplyCallBackPath;
        this.phoneNum=app.getUserInfo().getPhoneNum();
        this.userName=app.getUserInfo().getUserName();
        this.idCard=app.getUserInfo().getIdCard();
        this.deviceNum=app.getUserInfo().getDeviceNum();
        applyType=certInfo.getApplyType();
        this.subject=certInfo.getCertCN();
        this.oldCertSn=certInfo.getCertSN();
        this.certType=certInfo.getCertType();
        this.certAlg=certInfo.getCertAlg();
        // Both messages first clear the PIN field; message 0 shows err in a message box, so every
        // sender sets err before sending 0, and message 1 leads to the success dialog.
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                et_auth_pwd.setText("");
                if (msg.what == 0) {
                    new MessageBox().ShowDialog(context, "提示", err);
                }
                if (msg.what == 1) {
                    // alertTip is posted as a Runnable to this same handler, so the dialog is
                    // built on a later pass of the handler's looper rather than inside
                    // handleMessage.
                    myHandler.post(new Runnable()
                    {
                        public void run()
                        {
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
        et_auth_pwd=this.findViewById(R.id.et_auth_pwd);
        apply_type=this.findViewById(R.id.apply_type);
        btn_apply=this.findViewById(R.id.btn_apply);//提交按钮

        CheckBox pinCheckBox=findViewById(R.id.pinHideCheckBox);
        // Ticking the box shows the PIN as plain text; unticking masks it again.
        pinCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //显示为文本
                    et_auth_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    //隐藏为密码
                    et_auth_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                //切换后字符到最后
                et_auth_pwd.setSelection(et_auth_pwd.getText().length());
            }
        });

        //显示申请类型
        if(applyType.equals(app.OPTTYPE_ALTER)){
            apply_type.setText(app.CERTALTER_CN);
        }else if(applyType.equals(app.OPTTYPE_OTHER_FORGET_PIN)){
            apply_type.setText(app.CERTFORGETPIN_CN);
        }

        //提交确认事件
        btn_apply.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v){
                // The PIN is trimmed, so input made only of spaces counts as empty and produces
                // the toast.
                authPwd=et_auth_pwd.getText().toString().trim();
                if(authPwd.length()==0){
                    showToast("证书PIN码不能为空");
                }else{
                    //验证PIN码
                    err="证书PIN码错误";
                    try {
                        // err is preset to the wrong-PIN text, so a plain false result shows that
                        // text, while an exception replaces it with the exception's description.
                        flag=app.certSupport.verifyPwd("", authPwd);
                    } catch (PNXCertException e) {
                        e.printStackTrace();
                        flag=false;
                        err= e.getErrorDesc();
                    }
                    //验证失败，提示
                    if (!flag) {
                        new MessageBox().ShowDialog(context, "提示", err);
                        //清空输入信息
                        et_auth_pwd.getText().clear();
                    } else {
                        //申请证书
                        certApply();
                    }
                }
            }
        });

        //指纹
        if(app.isFingerPrint&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintUtil fingerprintUtil = new FingerprintUtil(context);
            fingerprintUtil.setCallback(new AuthenticationCallback());
            // Decrypt purpose, matching the callback's decrypting of the stored PIN.
            fingerprintUtil.setPurpose(KeyProperties.PURPOSE_DECRYPT);
            fingerprintUtil.verifyFingerPrint(context);
        }
    }
    /*生成P10请求*/
    public void genP10Req(String cn,String resetPass,int keySize,String algType) {
        // p10_req is cleared first, so on failure it stays null, and the caller checks it for null.
        p10_req=null;
        try {
            p10_req=app.certSupport.requestP10WitchCredential(cn, resetPass,keySize, algType); //生成P10签名证书请求
        } catch (PNXCertException e) {
            Log.i(tag, "证书申请失败");
            app.deleteErrorFile();
        }
    }

    /*申请证书*/
    public void certApply() {

        // With no network the tip is shown and no wait dialog is opened.
        if(!app.hasNet){
            app.showNetTip();
            return ;
        }

        String waitTip="";
        if (applyType.equals(app.OPTTYPE_ALTER)) {
            waitTip="正在变更证书...";
        } else if (applyType.equals(app.OPTTYPE_OTHER_FORGET_PIN)) {
            waitTip="正在重置PIN码...";
        }

        new DlgWait().showWait(context, waitTip, new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                int keySize = 0;
                String algType = "";
                try {
                    // Parses key size from the algorithm string; for example "RSA--2048" becomes
                    // "2048" after the replace, giving keySize 2048 and algType RSA. Strings
                    // without "RSA" select SM2 with keySize left at 0.
                    if(certAlg.indexOf("RSA")!=-1) {
                        String keySizeStr = certAlg.replace("RSA--", "");
                        keySize = Integer.parseInt(keySizeStr);
                        algType = "RSA";
                    }else{
                        algType = "SM2";
                    }
                    //生成P10请求
                    genP10Req(subject, authPwd,keySize,algType);
                    if(p10_req==null){
                        showToast("产生P10申请书失败");
                        return;
                    }
                    //调用CA获取证书
                    if(!getCert()){
                        return;
                    }
                    //导入证书
                    flag = app.certSupport.importCertWithP7b(authPwd,algType,p7b,doubleP7b,doubleEncryptedPrivateKey,sessionKeyAlg,doubleEncryptedSessionKey);
                    //证书下载失败提示
                    if(!flag){
                        showToast("证书下载失败");
                        return;
                    }
                    //证书申请回调
                    if(!checkCert(certSn)){
                        return;
                    }
                    /*更新数据库值*/
                    app.updateDBCertInfo(certSn,oldCertSn);
                    Log.i(tag, "证书申请成功");
                    app.initCert();
                    myHandler.sendEmptyMessage(1);
                } catch (PNXCertException e) {
                    Log.i(tag, "证书申请失败");
                    err= e.getErrorDesc();
                    myHandler.sendEmptyMessage(0);
                }
            }
        });

    }
    /*获取证书参数*/
    public boolean getCert(){
        try {
            String getCertUrl="";
            Map<String, String> map = new HashMap<String, String>();
            String returnStr="";
            if (applyType.equals(app.OPTTYPE_ALTER)) {
                getCertUrl=changeCertPath;
                map.put("certType", certType);
                map.put("certSn", oldCertSn);//使用旧证书sn号
                map.put("p10", p10_req);
                map.put("deviceNum", deviceNum);
                map.put("certSubject",subject);
                HttpUtil httpUtil=new HttpUtil();
                returnStr=httpUtil.post(getCertUrl, map);
            }else if(applyType.equals(app.OPTTYPE_OTHER_FORGET_PIN)) {
                getCertUrl=getMobileCertByForgetPassPath;
                map.put("certSn", oldCertSn);//使用旧证书sn号
                map.put("certSubject",subject);
                map.put("p10", p10_req);
                map.put("deviceNum", deviceNum);
                HttpUtil httpUtil=new HttpUtil();
                returnStr=httpUtil.post(getCertUrl, map);
            }
            // A null or empty body is treated as failure: err is set, the error file is removed,
            // and message 0 shows it.
            if(returnStr==null || "".equals(returnStr)){
                err="获取证书失败";
                app.deleteErrorFile();
                Log.i(tag, err);
                myHandler.sendEmptyMessage(0);
                return false;
            }else {
                JSONObject json = new JSONObject(returnStr);
                // A flag of "0" means success, and all six certificate fields must be present; a
                // missing key throws JSONException and ends in the parse-failure toast.
                String code = json.getString("flag");
                if(code.equals("0")){
                    certSn=json.getString("certSn");
                    p7b = json.getString("p7b");
                    doubleP7b = json.getString("doubleP7b");//证书
                    doubleEncryptedPrivateKey = json.getString("doubleEncryptedPrivateKey");//信封后私钥
                    doubleEncryptedSessionKey = json.getString("doubleEncryptedSessionKey");//信封后会话密钥
                    sessionKeyAlg = json.getString("sessionKeyAlg");//会话密钥算法
                    return true;
                }else {
                    // Otherwise the server's message text becomes err.
                    err=json.getString("message");
                    app.deleteErrorFile();
                    Log.i(tag, err);
                    myHandler.sendEmptyMessage(0);
                    return false;
                }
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
    /*证书申请回调*/
    public boolean checkCert(String certSN){
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("certSn", certSN);
            map.put("oldCertSn", oldCertSn);
            if(applyType.equals(app.OPTTYPE_ALTER)){
                map.put("applyType",app.OPTTYPE_ALTER);
            }else if (applyType.equals(app.OPTTYPE_OTHER_FORGET_PIN)){
                map.put("applyType",app.OPTTYPE_OTHER_FORGET_PIN);
            }
            HttpUtil httpUtil=new HttpUtil();
            String certapplyCallBack=httpUtil.post(certapplyCallBackPath, map);
            if(certapplyCallBack==null || "".equals(certapplyCallBack)){
                err= "证书申请回调失败";
                Log.i(tag, "证书申请回调失败");
                myHandler.sendEmptyMessage(0);
                return false;
            }else {
                JSONObject json = new JSONObject(certapplyCallBack);
                String code = json.getString("flag");
                if(code.equals("0")){
                    app.deleteCert(oldCertSn);
                    app.refreshCert();
                    Log.i(tag, "证书申请回调成功");
                    return true;
                }else {
                    err= "证书申请回调失败";
                    Log.i(tag, "证书申请回调失败");
                    myHandler.sendEmptyMessage(0);
                    return false;
                }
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
     * Shows a dialog that cannot be cancelled, so its only exit is the confirm button, which opens
     * MainActivity with fragNum 1 and finishes this activity.
     */
    public void alertTip(){
        alert = new Dialog(this);
        alert.setCancelable(false);
        View successframe= LayoutInflater.from(this).inflate(R.layout.frame_success, null);
        alert.setContentView(successframe);
        TextView apply_tip=successframe.findViewById(R.id.apply_tip);
        Button btn_sure=successframe.findViewById(R.id.btn_sure);
        if(applyType.equals(app.OPTTYPE_ALTER)){
            apply_tip.setText("证书变更成功");
        }else if(applyType.equals(app.OPTTYPE_OTHER_FORGET_PIN)){
            apply_tip.setText("重置PIN码成功");
        }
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
        Window dialogWindow = alert.getWindow();
        // A transparent window background lets the inflated layout supply the visible frame; the
        // dialog is centred and lp.y offsets it by -20 from that position.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.y = -20;
        dialogWindow.setAttributes(lp);

        alert.show();
    }

    public void back(View view) {
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //全局监听物理键返回键
        switch (keyCode) {
            // The hardware back key is consumed and just finishes the activity.
            case KeyEvent.KEYCODE_BACK:
                back(null);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    //指纹验证回调
    public class AuthenticationCallback implements FingerprintUtil.SimpleAuthenticationCallback {

        @Override
        public void onAuthenticationSucceeded() {
            //验证成功
            authPwd = EncryptUtil.decrypt(EncryptUtil.getPinEncryptData(context));

            // An empty decrypted PIN means no stored PIN was recovered, so no verification is
            // attempted.
            if(authPwd.length()==0){
                showToast("指纹验证成功获取PIN码失败");
            }else {
                try {
                    flag=app.certSupport.verifyPwd("", authPwd);
                } catch (PNXCertException e) {
                    e.printStackTrace();
                    flag=false;
                    err= e.getErrorDesc();
                }
                if(!flag) {
                    new MessageBox().ShowDialog(context, "提示", err);
                }else {
                    //验证成功
                    showToast("验证成功");
                    certApply();
                }
            }
        }

        @Override
        public void onAuthenticationFail(String str) {
            // An empty failure text is replaced by a default retry prompt before the toast.
            if("".equals(str)){
                str="指纹验证失败，请重新尝试";
            }
            showToast(str);
        }

        @Override
        public void onAuthenticationByPin() {
        }
    }
}
