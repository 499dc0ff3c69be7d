/*
 * Shows one certificate chosen from the app's list and lets the user update or revoke it. A bottom
 * menu from certoperation records the operation in currentType. The PIN is then confirmed either
 * through a PIN dialog (update or showdelete) or, when fingerprint mode is on, through
 * AuthenticationCallback, which decrypts the stored PIN. An update runs genP10Req, then getCert
 * posts the request and stores the returned certificate data in fields, importCertWithP7b installs
 * it, checkCert confirms it with the server, and myHandler shows the success dialog. Results and
 * errors pass between these steps through shared fields such as flag, err, p10_req and p7b.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.CertInfo;
import com.dalretro.miyaobao.ui.BottomMenuDialog;
import com.dalretro.miyaobao.ui.CertView;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.ISelectCert;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.EncryptUtil;
import com.dalretro.miyaobao.util.FingerprintUtil;
import com.dalretro.miyaobao.vo.PNXSelectCertItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ISelectCert so the certificate view can report the user's choice through
 * selectOtherCert, which sets cert, certAlg and certType before any operation can run.
 */
public class ManagerActivity extends BaseActivity implements ISelectCert {

    private final String tag = "ManagerActivity";

    Dialog alert;
    EditText et_update_Pwd;

    Intent intent;
    Bundle bundle;

    CertView v_cert;

    PNXSelectCertItem cert = null; // 记录选择的证书
    List<PNXSelectCertItem> itemsList = null;

    /**
     * These are relative endpoint names; initData prefixes both with app.caPath, so they hold the
     * full post targets only after initData has run.
     */
    String certUpdatePath = "certUpdate";
    String certapplyCallBackPath = "certapplyCallBack";

    /**
     * While this is false, both update confirm paths show err as a toast right after certUpdate
     * returns.
     */
    boolean suppressErrToast;
    /**
     * Read from the launching intent's extras. setCertInfo hides the operate button for any serial
     * listed here.
     */
    String changeCertSn;

    /**
     * 更新证书使用
     */
    String oldCertSN = "";
    /**
     * Set by genP10Req and sent as the p10 parameter by getCert. It is null when request
     * generation failed.
     */
    String p10_req;
    // 提供三种证书alg类型RSA--1024,RSA--2048,SM2
    String certAlg = "";
    /**
     * Set from the PIN dialog only after verifyPwd accepts it, or from the fingerprint-decrypted
     * value before it is checked.
     */
    String certPwd;		//证书pin码
    String certType = "";
    /**
     * Serial of the new certificate from the update reply. checkCert, the DB update and the lookup
     * of the reloaded entry all use it.
     */
    String certSn;
    /**
     * 从服务器返回的证书套数据
     */
    String p7b;
    /**
     * These fields and p7b are filled by getCert from the certUpdate reply and passed unchanged to
     * importCertWithP7b.
     */
    String sessionKeyAlg;
    String doubleP7b;
    String doubleEncryptedPrivateKey;
    String doubleEncryptedSessionKey;

    Button btn_operate;
    LinearLayout LinearLayout2;

    BottomMenuDialog bottomMenuDialog;
    EditText ed_rePwd;
    EditText et_oldPwd;
    EditText et_newPwd;
    EditText et_delete_pwd;
    /**
     * Set by the bottom menu to app.OPTTYPE_OTHER_UPDATE or OPTTYPE_OTHER_REVOKE. The fingerprint
     * callback reads it to continue the same operation.
     */
    String currentType = "";

    /**
     * Message what 0 shows err in a message box, and what 1 shows the update success dialog.
     */
    private Handler myHandler;

    /**
     * Shared result of the last PIN check or import, with its error text. Several paths write
     * them, and the update confirm paths reset them to false and empty after use.
     */
    boolean flag = false;
    String err = "";

    @Override
    protected void initData()
    {
        super.initData();

        // itemsList shares the app's certificate list. certUpdate reassigns it after app.initCert
        // reloads that list.
        this.itemsList = this.app.certlist;
        this.certUpdatePath = this.app.caPath + this.certUpdatePath;
        this.certapplyCallBackPath = this.app.caPath + this.certapplyCallBackPath;

        // The no-argument Handler binds to the Looper of the thread running initData, so
        // handleMessage runs there. certUpdate and its helpers send it messages to report results.
        this.myHandler = new Handler() {
            public void handleMessage(Message msg) {
                if(msg.what == 0){
                    MessageBox mb = new MessageBox();
                    mb.ShowDialog(context,"提示",err);
                }
                if(msg.what == 1){
                    // alert is dismissed here only when fingerprint mode is off; alertTip then
                    // assigns a new success dialog to alert.
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(!app.isFingerPrint) {
                                alert.dismiss();
                            }
                            alertTip();
                        }
                    });
                }
            }
        };
    }

    @Override
    protected void initView()
    {
        super.initView();
        setContentView(R.layout.activity_manager);

        this.v_cert = findViewById(R.id.v_cert);

        this.btn_operate = findViewById(R.id.btn_operate);

        this.v_cert.setImageView1();
        this.v_cert.setTextColor();

        intent = getIntent();
        bundle = intent.getExtras();

        // Without extras, num stays -1 and changeCertSn stays null; both go to CertView and
        // setCertInfo as they are.
        int num = -1;
        if(bundle != null) {
            num  = bundle.getInt("num");
            this.changeCertSn = bundle.getString("changeCertSn");
        }

        this.v_cert.setCertList(this.itemsList, num);

        // Any touch on the root layout dismisses the current dialog. Returning false lets the
        // touch continue to other handlers.
        findViewById(R.id.main).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(alert != null)
                    alert.dismiss();

                return false;
            }
        });

        // Does nothing here unless cert was already set, because setCertInfo returns early on
        // null.
        setCertInfo();
    }

    /**
     * onKeyDown calls this with a null view, so it must not use v.
     */
    public void back(View v) {
        finish();
    }

    /**
     * Opens the PIN dialog for an update and replaces any dialog held in alert. Its confirm button
     * checks the PIN with verifyPwd; only on success does it store the PIN in certPwd and start
     * certUpdate.
     */
    public void update() {
        if(cert == null) return;

        if (alert != null) {
            alert.dismiss();
        }

        alert = new Dialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.frame_pinma, null);
        alert.setContentView(view);
        alert.setCanceledOnTouchOutside(true);//外部点击取消

        //取消按钮
        View line_cancel = view.findViewById(R.id.line_cancel);
        line_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        et_update_Pwd = alert.findViewById(R.id.et_update_pwd);
        CheckBox passwordCheckBox = alert.findViewById(R.id.pinHideCheckBox);
        // The checkbox switches the field between plain and masked text, then moves the cursor
        // back to the end of the text.
        passwordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    et_update_Pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    et_update_Pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                et_update_Pwd.setSelection(et_update_Pwd.getText().length());
            }
        });

        //确定按钮
        View line_ok = view.findViewById(R.id.line_ok);
        line_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //确定按钮需要判断密码的正确性
                et_update_Pwd = alert.findViewById(R.id.et_update_pwd);
                String pwd = et_update_Pwd.getText().toString().trim();
                if (pwd.equals("")) {
                    showToast("PIN码不能为空");
                } else {
                    try {
                        // A false return and an exception both leave flag false. Only the
                        // exception path sets err, so on a plain false the box shows whatever err
                        // already holds.
                        flag = app.certSupport.verifyPwd("", pwd);
                    } catch (PNXCertException e) {
                        e.printStackTrace();
                        flag = false;
                        err = e.getErrorDesc();
                    }
                    if (!flag) {
                        MessageBox mb=new MessageBox();
                        mb.ShowDialog(context,"提示",err);
                        // A wrong PIN clears the field so the user can retry in the same dialog.
                        et_update_Pwd.getText().clear();
                    } else {
                        alert.dismiss();
                        certPwd = pwd;
                        certUpdate();
                        // err is shown right after certUpdate returns, then reset together with
                        // flag so the next attempt starts from false and empty.
                        if (!suppressErrToast) {
                            showToast(err);
                        }
                        flag = false;
                        err = "";
                    }
                }
            }
        });

        Window dialogWindow = alert.getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.y = -20;//设置Dialog距离底部的距离
        dialogWindow.setAttributes(lp);
        alert.show();
    }

    public void genP10Req(String subject,String certPwd,int certKeyLen,String certAlg){
        // p10_req is cleared first and assigned only when the request succeeds. On failure the
        // error file is removed and the caller checks p10_req.
        this.p10_req = null;
        try {
            // Uses the subject, PIN, key length and algorithm type chosen in certUpdate.
            this.p10_req = this.app.certSupport.requestP10WitchCredential(subject, certPwd, certKeyLen, certAlg);
        } catch (PNXCertException e) {
            Log.i(tag,"证书申请失败");
            app.deleteErrorFile();
        }
    }

    /**
     * 证书更新
     */
    public void certUpdate(){
        // All update steps run inside DlgWait's waitDo while the wait dialog is shown. Each
        // failing step returns early and reports either by toast or by setting err and sending
        // message 0.
        DlgWait dw = new DlgWait();
        dw.showWait(context,"正在更新证书",new DlgWait.WaitDo(){
            @Override
            public void waitDo() {
                try{
                    // The key type decides the algorithm. For example, RSA--2048 contains RSA, so
                    // the type becomes RSA and the length becomes 2048 once the prefix is removed;
                    // SM2 keeps type SM2 and length 0.
                    int certKeyLen = 0;
                    String certAlgType = "SM2";
                    if(certAlg.indexOf("RSA") != -1){
                        certAlgType = "RSA";
                        certKeyLen = Integer.parseInt(certAlg.replace("RSA--",""));
                    }
                    genP10Req(cert.getSubject(),certPwd,certKeyLen,certAlgType);
                    if (p10_req == null){
                        showToast("产生P10申请书失败");
                        return;
                    }else{
                        // getCert fills p7b, certSn and the double-certificate fields used by the
                        // import below. It returns false after reporting its own error.
                        if(!getCert()) return;

                        // flag is reused for the import result. importCertWithP7b receives the
                        // PIN, the algorithm type and every field that getCert stored.
                        flag = app.certSupport.importCertWithP7b(certPwd,certAlgType,p7b, doubleP7b,
                                doubleEncryptedPrivateKey,sessionKeyAlg,doubleEncryptedSessionKey);
                        if(!flag) {
                            showToast("证书下载失败");
                            return;
                        }
                        // checkCert confirms the new serial with the server. On success it deletes
                        // the old certificate locally and refreshes the app's list.
                        if(!checkCert(certSn)) return;

                        // After the DB links the new serial to the old one, initCert reloads the
                        // lists. The loop rebuilds cert from the entry whose serial equals certSn
                        // and keeps the previous certType; if none matches, cert keeps the old
                        // item.
                        app.updateDBCertInfo(certSn, cert.getSerialNum());
                        Log.i(tag,"证书更新成功");
                        app.initCert();
                        itemsList = app.certlist;
                        List<CertEntry> ceList = app.certEntryList;
                        for(CertEntry ce : ceList){
                            if(certSn.equals(ce.getStringSerialNumber())) {
                                cert = new PNXSelectCertItem(ce);
                                cert.setCertType(certType);
                            }
                        }

                        myHandler.sendEmptyMessage(1);
                    }
                }
                catch(PNXCertException e){
                    // A PNXCertException from any step is reported through err and message 0.
                    Log.i(tag,"证书申请失败");
                    err = e.getErrorDesc();
                    myHandler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * 获取证书
     * @return boolean true是执行成功
     */
    public boolean getCert(){
        // Posts the old serial, subject, P10 request and device number to certUpdatePath and
        // treats flag "0" in the JSON reply as success. An empty reply or empty p7b sets err and
        // sends message 0. A non-zero flag only sets err from message and returns false. The local
        // flag string shadows the field, so the field flag is untouched here.
        try {
            // Saved in the field because checkCert later sends it as oldCertSn and deletes that
            // certificate.
            this.oldCertSN = cert.getSerialNum();
            Map<String, String> params = new HashMap<String, String>();
            params.put("certSn", this.oldCertSN);
            params.put("certSubject", this.cert.getSubject());
            params.put("p10", this.p10_req);
            params.put("deviceNum", this.app.getUserInfo().getDeviceNum());//设备号
            String json = new HttpUtil().post(this.certUpdatePath, params);
            if (json==null || "".equals(json)) {
                err = "获取证书失败";
                app.deleteErrorFile();
                Log.i(tag,"获取证书失败");
                myHandler.sendEmptyMessage(0);
                return false;
            }
            // JSONObject.getString throws JSONException for a missing key, so any absent field in
            // a success reply ends in the JSON catch below.
            JSONObject jo = new JSONObject(json);
            String flag = jo.getString("flag");
            if(!flag.equals("0")){
                err = jo.getString("message");//返回错误
                app.deleteErrorFile();
                Log.i(tag,err);
                return false;
            }

            this.p7b = jo.getString("p7b");
            this.certSn = jo.getString("certSn");
            this.doubleP7b = jo.getString("doubleP7b");
            this.doubleEncryptedPrivateKey = jo.getString("doubleEncryptedPrivateKey");
            this.doubleEncryptedSessionKey = jo.getString("doubleEncryptedSessionKey");
            this.sessionKeyAlg = jo.getString("sessionKeyAlg");

            if(this.p7b == null || "".equals(this.p7b)){
                err = "获取证书失败";
                Log.i(tag,"获取证书P7b失败");
                app.deleteErrorFile();
                myHandler.sendEmptyMessage(0);
                return false;
            }

            Log.i(tag,"获取证书P7b成功");
            showToast("获取证书成功");
            return true;
        }
        catch (HttpException | IOException e) {
            // Network and parse failures show a toast only: err is left unchanged and no handler
            // message is sent.
            showToast("网络连接失败");
        }
        catch (JSONException e) {
            showToast("json解析失败");
            Log.e(this.tag, "json解析失败",e);
        }
        return false;
    }

    //证书申请回调 checkcertSN 需要校验的新证书sn
    public boolean checkCert(String checkcertSN){
        // Sends the new serial, the old serial saved by getCert and the update apply type to
        // certapplyCallBackPath. Only flag "0" counts as success, and only then are the old
        // certificate deleted and the list refreshed. Other replies set err and send message 0.
        try{
            Map<String,String> params = new HashMap<String, String>();
            params.put("certSn",checkcertSN);
            params.put("oldCertSn",this.oldCertSN);
            params.put("applyType",app.OPTTYPE_OTHER_UPDATE);
            String json = new HttpUtil().post(this.certapplyCallBackPath, params);
            if(json == null || "".equals(json)){
                err = "证书申请回调失败";
                Log.i(tag,err);
                myHandler.sendEmptyMessage(0);
                return false;
            }
            JSONObject jo = new JSONObject(json);
            String flag = jo.getString("flag");
            if(flag.equals("0")) {
                this.app.deleteCert(this.oldCertSN);
                this.app.refreshCert();
                Log.i(tag,"证书申请回调成功");
            }else{
                err = "证书申请回调失败";
                Log.i(tag,err);
                myHandler.sendEmptyMessage(0);
                return false;
            }
            return true;
        }catch(HttpException | IOException e) {
            showToast("网络连接失败");
        }
        catch(JSONException e) {
            showToast("解析失败");
            Log.e(this.tag, "json解析失败", e);
        }
        return false;
    }

    /**
     * Success dialog that cannot be cancelled, so its button is the only way to close it. The
     * button refreshes the labels and gives the reloaded itemsList and cert to the view.
     */
    public void alertTip(){
        alert=new Dialog(this);
        alert.setCancelable(false);
        View tab = LayoutInflater.from(this).inflate(R.layout.frame_success, null);
        alert.setContentView(tab);
        TextView tv = tab.findViewById(R.id.apply_tip);
        Button btn_sure = tab.findViewById(R.id.btn_sure);
        tv.setText("证书更新成功");
        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                setCertInfo();
                v_cert.setCertList(itemsList, cert);
            }
        });
        Window dialogWindow = alert.getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.y = -20;//设置Dialog距离底部的距离
        dialogWindow.setAttributes(lp);
        alert.show();
    }

    public void setCertInfo() {
        if(cert == null) return;

        TextView tv_certsub = findViewById(R.id.tv_certsub);
        tv_certsub.setText(cert.getSubject());

        String[] issuers=cert.getIssuer().split(",");
        TextView tv_nofound = findViewById(R.id.tv_certno);
        // Example: with changeCertSn "A1,B2," and serial B2, the test searches ",A1,B2," for
        // ",B2," and hides the button. Serial A gives ",A,", which is absent, so partial serials
        // never match. A null changeCertSn becomes ",null", which has no trailing comma and so
        // matches no serial.
        tv_nofound.setText(cert.getSerialNum());

        // changeCertSn is a comma-terminated list; the button is hidden when the selected serial is
        // one of its entries.
        if(("," + this.changeCertSn).contains("," + cert.getSerialNum() + ",")) {
            this.btn_operate.setVisibility(View.INVISIBLE);
        }else{
            this.btn_operate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 证书吊销的方法默认弹PIn码输入框
     */
    public void certoperation(View v) {
        // The checks run in order: a selected certificate, then app.hasNet, then
        // app.checkCertBeInHold, whose false result is treated as the certificate being frozen.
        if(cert == null) return;

        if(!this.app.hasNet) {
            this.app.showNetTip();
            return;
        }

        //证书被冻结时不能进行操作
        if(!this.app.checkCertBeInHold(this,cert.getSerialNum())){
            Toast.makeText(this, "该证书已被冻结，不能进行操作", Toast.LENGTH_LONG).show();
            return;
        }

        // Each menu item first stores its operation in currentType, so the fingerprint callback
        // can continue that operation later.
        bottomMenuDialog = new BottomMenuDialog.Builder(this)
                .addMenu("更新证书", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomMenuDialog.dismiss();
                        currentType = app.OPTTYPE_OTHER_UPDATE;

                        // An update also needs checkCertIsUpdate to allow it for this serial;
                        // revoke has no such check.
                        if(app.checkCertIsUpdate(context,cert.getSerialNum())) {
                            // With fingerprint mode on, the PIN comes through
                            // AuthenticationCallback, and the fingerprint prompt is started only
                            // on API level M or later.
                            if(app.isFingerPrint) {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    FingerprintUtil fu = new FingerprintUtil(context);
                                    fu.setCallback(new AuthenticationCallback());
                                    fu.setPurpose(KeyProperties.PURPOSE_DECRYPT);
                                    fu.verifyFingerPrint(context);
                                }
                            }else {
                                update();
                            }
                        } else {
                            Toast.makeText(v.getContext(), "未到允许更新时间，不允许操作", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .addMenu("证书吊销",new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {//吊销方法可以写在这里面
                        bottomMenuDialog.dismiss();
                        currentType = app.OPTTYPE_OTHER_REVOKE;

                        if(app.isFingerPrint) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                FingerprintUtil fu = new FingerprintUtil(context);
                                fu.setCallback(new AuthenticationCallback());
                                fu.setPurpose(KeyProperties.PURPOSE_DECRYPT);
                                fu.verifyFingerPrint(context);
                            }
                        }else {
                            showdelete();
                        }
                    }
                })
                .create();
        bottomMenuDialog.show();
    }

    /**
     * Revokes nothing itself. It packs the serial, subject and revoke apply type into a CertInfo
     * and opens ApplyRevokeActivity with it under the key certInfo.
     */
    private void todeleteCert(){
        Intent mIntent = new Intent();
        mIntent.setClass(this, ApplyRevokeActivity.class);
        Bundle mBundle = new Bundle();
        CertInfo ci = new CertInfo();
        ci.setCertSN(this.cert.getSerialNum());
        ci.setCertCN(this.cert.getSubject());
        ci.setApplyType(this.app.OPTTYPE_OTHER_REVOKE);

        mBundle.putSerializable("certInfo", ci);
        mIntent.putExtras(mBundle);

        startActivity(mIntent);
    }

    /**
     * Uses the same frame_pinma layout and et_update_pwd field as the update dialog. A verified
     * PIN leads to todeleteCert and is not stored in certPwd.
     */
    public void showdelete(){
        if(cert == null) return;

        if(alert !=null) alert.dismiss();

        alert = new Dialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.frame_pinma, null);
        alert.setContentView(view);
        alert.setCanceledOnTouchOutside(true);

        view.findViewById(R.id.line_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        et_delete_pwd = alert.findViewById(R.id.et_update_pwd);
        CheckBox passwordCheckBox = view.findViewById(R.id.pinHideCheckBox);
        passwordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    et_delete_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    et_delete_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                et_delete_pwd.setSelection(et_delete_pwd.getText().length());
            }
        });

        //确定按钮
        view.findViewById(R.id.line_ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //确定按钮需要判断密码的正确性
                et_delete_pwd = alert.findViewById(R.id.et_update_pwd);
                String pwd = et_delete_pwd.getText().toString().trim();
                if (pwd.equals(""))
                {
                    showToast("证书PIN码不能为空");
                }
                else
                {
                    try {
                        flag = app.certSupport.verifyPwd("", pwd);
                    } catch (PNXCertException e) {
                        e.printStackTrace();
                        flag = false;
                        err = e.getErrorDesc();
                    }
                    if(flag)
                    {
                        alert.dismiss();
                        todeleteCert();
                    }
                    else
                    {
                        et_delete_pwd.getText().clear();
                        MessageBox mb=new MessageBox();
                        mb.ShowDialog(context, "提示", err);
                    }
                }
            }
        });

        Window dialogWindow=alert.getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.y = -20;//设置Dialog距离底部的距离
        dialogWindow.setAttributes(lp);
        alert.show();
    }

    /**
     * The back key is consumed and closes the activity through back; other keys go to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                back(null);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called through ISelectCert when a certificate is chosen. certAlg comes from the entry's key
     * type and later drives the algorithm choice in certUpdate.
     */
    @Override
    public void selectOtherCert(PNXSelectCertItem cert) {
        this.cert = cert;
        this.certAlg = cert.getCertEntry().getKeyType();
        this.certType = cert.getCertType();

        setCertInfo();
    }

    /**
     * Continues the operation recorded in currentType once the fingerprint step ends. On success
     * the stored PIN is decrypted and checked with verifyPwd before use, and an empty result stops
     * with a toast. onAuthenticationByPin falls back to the matching PIN dialog.
     */
    public class AuthenticationCallback implements FingerprintUtil.SimpleAuthenticationCallback {
        @Override
        public void onAuthenticationSucceeded() {
            certPwd = EncryptUtil.decrypt(EncryptUtil.getPinEncryptData(context));
            if (certPwd.length() == 0) {
                showToast("指纹验证成功获取PIN码失败");
            } else {
                try {
                    flag = app.certSupport.verifyPwd("", certPwd);
                } catch (PNXCertException e) {
                    e.printStackTrace();
                    flag = false;
                    err = e.getErrorDesc();
                }
                if (!flag) {
                    MessageBox mb=new MessageBox();
                    mb.ShowDialog(context,"提示",err);
                } else {
                    // If currentType matches neither operation, an accepted PIN does nothing.
                    if(app.OPTTYPE_OTHER_UPDATE.equals(currentType)) {
                        certUpdate();
                        if (!suppressErrToast) {
                            showToast(err);
                        }
                        flag = false;
                        err = "";
                    }else if(app.OPTTYPE_OTHER_REVOKE.equals(currentType)){
                        todeleteCert();
                    }
                }
            }
        }

        @Override
        public void onAuthenticationFail(String errorMsg) {
            // An empty message from the fingerprint helper is replaced with a default retry
            // prompt.
            if("".equals(errorMsg)) {
                errorMsg = "指纹验证失败，请重新尝试";
            }
            showToast(errorMsg);
        }

        @Override
        public void onAuthenticationByPin() {
            if(app.OPTTYPE_OTHER_UPDATE.equals(currentType)) {
                update();
            }else if(app.OPTTYPE_OTHER_REVOKE.equals(currentType)){
                showdelete();
            }
        }
    }
}
