/*
 * Verifies the user's identity with an SMS code before a certificate operation, then opens the
 * matching application screen. initData reads the user's ID number, phone and device details from
 * the app and the CertInfo extra from the intent, and builds both request URLs; initView then
 * titles the screen from the apply type. Requesting a code checks the typed ID number against the
 * stored one and starts a 60-second countdown on the button; submitting posts the phone number and
 * code from a worker thread. Both requests report through myHandler: message 0 shows the shared
 * err text in a dialog, and message 1 opens the alter, reissue or revoke screen with the same
 * CertInfo and closes this one.
 */
package com.dalretro.miyaobao.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.talvevo.mctk.common.util.CommonUtil;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.CertInfo;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.AllCapTransformationMethod;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类描述：身份核验界面
 */
public class ReAuthIdentityActivity extends BaseActivity {
    /**
     * Created in initData; request code sets err and then sends 0 (show err) or 1 (verification
     * passed) to it.
     */
    private Handler myHandler;
    EditText et_idcardnum,et_phonechecknum;
    TextView apply_type,apply_tip; //申请类型、提示
    Button btn_reauthIdentity; //身份核验按钮

    Button  btn_getverify; //获取验证码
    String newIdcardNum,verifyCode; //输入的身份证号、验证码
    String idCard,phoneNum; //用户身份证号、手机号
    String deviceName,deviceOsVersion,deviceNum;//设备信息
    /**
     * Filled from the CertInfo extra; applyType picks both the title in initView and the next
     * screen after success, so initView calls equals on it and needs the extra to be present.
     */
    String applyType,certType,certSn;
    private TimeCount time;
    private String tag = "ReAuthIdentityActivity";
    private String GetVerificationCodePath = "GetVerificationCode";
    private String verifyVerificationCodePath = "verifyVerificationCode";

    /**
     * Carries the message text from the request code to the what == 0 branch; it is set before
     * each sendEmptyMessage(0) so the handler reads the matching text.
     */
    private String err;
    String userName;
    Intent intent;
    Bundle bundle;
    CertInfo certInfo;
    /**
     * The next screen, chosen from applyType in the success branch.
     */
    Class action;
    @Override
    protected void initData() {
        super.initData();
        idCard = app.getUserInfo().getIdCard();
        phoneNum = app.getUserInfo().getPhoneNum();
        deviceName = app.getUserInfo().getDeviceName();
        deviceOsVersion = app.getUserInfo().getDeviceOsVersion();
        deviceNum = app.getUserInfo().getDeviceNum();
        userName = app.getUserInfo().getUserName();

        intent = getIntent();
        if(intent!=null){
            certInfo = (CertInfo) intent.getSerializableExtra("certInfo");
            if(certInfo!=null){
                applyType = certInfo.getApplyType();
                certType = certInfo.getCertType();
                certSn = certInfo.getCertSN();
            }
        }
        // Each endpoint is the app's caPath followed by the method name, so the URLs are complete
        // only after these two lines.
        GetVerificationCodePath = app.caPath + GetVerificationCodePath;
        verifyVerificationCodePath =  app.caPath + verifyVerificationCodePath;

        // A Handler built without a Looper argument binds to the looper of the thread running
        // initData, so handleMessage runs there and can show dialogs and start activities.
        myHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    new MessageBox().ShowDialog(context, "提示", err);
                }
                if (msg.what == 1) {
                    // The navigation is posted as a further Runnable on the same handler, so it
                    // runs after the current message is handled rather than inside handleMessage.
                    myHandler.post(new Runnable() {
                        public void run() {
                            showToast("身份核验成功");
                            // Alter and forgotten-PIN both lead to ApplyAlterActivity; reissue and
                            // revoke each have their own screen.
                            if(applyType.equals(app.OPTTYPE_ALTER)||applyType.equals(app.OPTTYPE_OTHER_FORGET_PIN)){
                                action = ApplyAlterActivity.class;
                            } else if(applyType.equals(app.OPTTYPE_OTHER_REISSUE)){
                                action = ApplyReissueActivity.class;
                            } else if(applyType.equals(app.OPTTYPE_OTHER_REVOKE)){
                                action = ApplyRevokeActivity.class;
                            }
                            // The new intent replaces the incoming one in the intent field;
                            // certInfo is passed on as the certInfo extra, and finish removes this
                            // screen from the back stack.
                            intent = new Intent();
                            intent.setClass(ReAuthIdentityActivity.this,action);
                            bundle = new Bundle();
                            bundle.putSerializable("certInfo", certInfo);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        }
                    });
                }
            }
        };
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_reauthidentity);
        apply_type = findViewById(R.id.apply_type);
        apply_tip = findViewById(R.id.apply_tip);
        et_idcardnum = findViewById(R.id.et_idcardnum);
        et_idcardnum.setTransformationMethod(new AllCapTransformationMethod());
        et_phonechecknum = findViewById(R.id.et_phonechecknum);
        btn_reauthIdentity= findViewById(R.id.btn_reauthidentity);
        btn_getverify = findViewById(R.id.btn_getverify);

        // Maps the apply type to its display title; a type that matches no branch leaves the
        // layout's own text.
        if(applyType.equals(app.OPTTYPE_ALTER)){
            apply_type.setText(app.CERTALTER_CN);
        } else if(applyType.equals(app.OPTTYPE_OTHER_REISSUE)){
            apply_type.setText(app.CERTREISSUE_CN);
        } else if(applyType.equals(app.OPTTYPE_OTHER_FORGET_PIN)){
            apply_type.setText(app.CERTFORGETPIN_CN);
        } else if(applyType.equals(app.OPTTYPE_OTHER_REVOKE)){
            apply_type.setText(app.CERTREVOKE_CN);
        }
        apply_tip.setText("请输入身份证号核验身份");
        // 60 seconds in total with a tick every second; the timer controls the code button's label
        // and whether it can be clicked.
        time = new TimeCount(60000, 1000);
        btn_getverify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerifyCode();
            }
        });
        btn_reauthIdentity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reAuthIdentify();
            }
        });
    }
    /**
     * @功能描述：获取验证码
     */
    public void getVerifyCode() {
        // Returns before any validation when the app reports no network.
        if (!app.hasNet) {
            app.showNetTip();
            return;
        }
        // The comparison ignores case: a TransformationMethod only changes what is displayed, so
        // the field may hold a lowercase x.
        newIdcardNum= et_idcardnum.getText().toString().trim();
        if (CommonUtil.isEmpty(newIdcardNum)) {
            showToast("请填入正确的身份证号");
            return;
        } else if(!newIdcardNum.equalsIgnoreCase(idCard)){
            showToast("身份证号与之前的不匹配");
            return;
        }
        // The countdown starts once validation passes and before the request is sent, so the
        // button stays locked even if sending fails.
        time.start();
        DlgWait dlgWait = new DlgWait();
        dlgWait.showWait(context, "正在获取验证码...",
                new DlgWait.WaitDo() {
                    @Override
                    public void waitDo() {
                        try {
                            // getCheckNum shows its own HTTP, IO and JSON errors; only other
                            // exceptions reach this catch.
                            getCheckNum();
                        } catch (Exception e) {
                            Log.i(tag, "获取验证码失败");
                            err = "获取验证码失败";
                            myHandler.sendEmptyMessage(0);
                        }

                    }
                });
    }

    /**
     * @功能描述：获取验证码
     */
    public void getCheckNum() {
        try {
            // The typed ID number is not sent; it is only compared locally above. The request
            // carries the phone number and device fields.
            Map<String, String> params = new HashMap<String, String>();
            params.put("deviceName", deviceName);
            params.put("deviceOsVersion", deviceOsVersion);
            params.put("deviceNum", deviceNum);
            params.put("phoneNum", phoneNum);

            // 访问服务器
            HttpUtil http =  new HttpUtil();
            String resultJson = http.post(GetVerificationCodePath, params);
            // A null or empty body counts as failure; otherwise the body must be JSON with a
            // string flag, where "0" means success and any other value takes its text from
            // message.
            if(resultJson != null && !"".equals(resultJson)){
                JSONObject jsonData = new JSONObject(resultJson);
                String flag = jsonData.getString("flag");
                if(flag.equals("0")){
                    showToast("验证码已发送");
                    Log.i(tag, "获取验证码成功");
                }else{
                    // If message is missing, getString throws JSONException, which ends in the
                    // generic failure text below.
                    err = new JSONObject(resultJson).getString("message");
                    Log.i(tag,err);
                    myHandler.sendEmptyMessage(0);
                }
            }else{
                err = "获取验证码失败";
                Log.i(tag, "获取验证码失败");
                myHandler.sendEmptyMessage(0);
            }
        } catch (HttpException e) {
            Log.e(tag, "网络连接失败",e);
            err = "网络连接失败";
            myHandler.sendEmptyMessage(0);
        } catch (IOException e) {
            Log.e(tag, "网络连接失败",e);
            err = "网络连接失败";
            myHandler.sendEmptyMessage(0);
        } catch (JSONException e) {
            Log.e(tag, "json解析失败",e);
            err = "获取验证码失败";
            myHandler.sendEmptyMessage(0);
        }
    }

    /**
     * @功能描述：身份核验
     */
    public void reAuthIdentify() {
        // Only checks that both fields are filled and the code has exactly six characters, e.g.
        // "12345" is rejected before any request; the ID number is not compared with the stored
        // one here.
        newIdcardNum= et_idcardnum.getText().toString().trim();
        verifyCode = et_phonechecknum.getText().toString().trim();
        if (CommonUtil.isEmpty(newIdcardNum)) {
            showToast("请填入正确的身份证号");
            return;
        } else if(CommonUtil.isEmpty(verifyCode)){
            showToast("验证码不能为空");
            return;
        } else if(verifyCode.length()!=6){
            showToast("请填入正确的验证码");
            return;
        }
        // The verification request runs on a new thread so the network call stays off the thread
        // that handled the click.
        new Thread() {
            @Override
            public void run() {
                // Looper.prepare gives this thread a message queue, which new Handler() requires;
                // the posted Runnable runs once Looper.loop starts dispatching below.
                Looper.prepare();
                new Handler().post(new Runnable() {
                    @Override
                    //在run方法里面的代码，在被关联的线程里面执行
                    public void run() {
                        try {
                            reCheckIdentify();

                        } catch (Exception e) {
                            Log.i(tag, "身份核验失败");
                            err = "身份核验失败";
                            myHandler.sendEmptyMessage(0);
                        }
                    }
                });
                // loop blocks this thread and runs the queued Runnable, which calls
                // reCheckIdentify; results go back through myHandler.
                Looper.loop();

            }
        }.start();
    }

    /**
     * @功能描述：核验身份
     */
    public void reCheckIdentify() {
        try {
            Map<String, String> params = new HashMap<String, String>();
            // The typed code is sent as verificationCodeInput together with the same phone and
            // device fields used when the code was requested.
            params.put("phoneNum", phoneNum);
            params.put("verificationCodeInput", verifyCode);
            params.put("deviceName", deviceName);
            params.put("deviceOsVersion", deviceOsVersion);
            params.put("deviceNum", deviceNum);

            // 访问服务器
            HttpUtil http =  new HttpUtil();
            String resultJson = http.post(verifyVerificationCodePath, params);
            if(resultJson != null && !"".equals(resultJson)){
                JSONObject jsonData = new JSONObject(resultJson);
                String flag = jsonData.getString("flag");
                // Only a flag of "0" sends message 1 and moves on to the next screen; every other
                // outcome sends message 0 with err set.
                if(flag.equals("0")){
                    Log.i(tag, "身份核验成功");
                    myHandler.sendEmptyMessage(1);
                }else{
                    err = new JSONObject(resultJson).getString("message");
                    Log.i(tag,err);
                    myHandler.sendEmptyMessage(0);
                }
            }else{
                err = "身份核验失败";
                Log.i(tag, "身份核验失败");
                myHandler.sendEmptyMessage(0);
            }
        } catch (HttpException e) {
            Log.e(tag, "网络连接失败",e);
            err = "网络连接失败";
            myHandler.sendEmptyMessage(0);
        } catch (IOException e) {
            Log.e(tag, "网络连接失败",e);
            err = "网络连接失败";
            myHandler.sendEmptyMessage(0);
        } catch (JSONException e) {
            Log.e(tag, "json解析失败",e);
            err = "身份核验失败";
            myHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Drives the code button: each tick disables it and shows whole seconds left, and onFinish
     * restores the label and makes it clickable again.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // 计时完毕时触发
            btn_getverify.setText("获取验证码");
            btn_getverify.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // 计时过程显示
            btn_getverify.setClickable(false);
            // Integer division truncates, e.g. 42300 ms left shows 42 seconds.
            btn_getverify.setText("获取验证码(" + millisUntilFinished / 1000 + "秒)");
        }
    }

    /**
     * Does not read its View argument, so onKeyDown can pass null.
     */
    public void back(View view) {
        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the back key as handled after finish, so the default handling is
        // skipped; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 判断是否返回键
            back(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
