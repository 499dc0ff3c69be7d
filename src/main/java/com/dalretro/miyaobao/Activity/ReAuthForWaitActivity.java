/*
 * Runs a second identity check before a pending certificate request continues, using the ID number
 * the user already registered and an SMS code. initData loads the user profile and the certificate
 * passed in the intent, and builds the full server paths; initView shows the request type and
 * wires the two buttons. getVerifyCode checks the typed ID against the stored one, starts a
 * 60-second cooldown and requests a code through getCheckNum, while reAuthIdentify checks the
 * inputs and runs reCheckIdentify on a worker thread with its own Looper. The server methods
 * report back only through myHandler: message 0 shows the text in err, and message 1 saves the
 * profile and opens ApplyWaitAddActivity.
 */
package com.dalretro.miyaobao.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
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
 * Description:交易重新核验身份
 */

public class ReAuthForWaitActivity extends BaseActivity {

    private String tag = "ReAuthForWaitActivity";

    /**
     * Profile values copied from app's user info in initData; idCard is the number the typed ID
     * must match, and newIdcardNum holds the trimmed input.
     */
    String idCard;
    String newIdcardNum;
    String phoneNum;
    String deviceName;
    String deviceOsVersion;
    String deviceNum;
    String userName;

 //入参
 CertInfo certInfo;
    /**
     * Taken from the CertInfo extra; applyType picks the label in initView and must be non-null
     * there.
     */
    String applyType;
    String certType;
    String certSn;
    String whiteId;

    Intent intent;
    Bundle bundle;

    /**
     * Trimmed SMS code; set in reAuthIdentify before the worker thread starts and read by
     * reCheckIdentify on that thread.
     */
    String verifyCode;

//界面控件
    TextView apply_type;//待办理业务类型
    TextView apply_tip;
    EditText et_idcardnum;//验证身份证号
    EditText et_phonechecknum;//手机验证码
    Button btn_getverify;//获取验证码
    Button btn_reauthIdentity;//重新身份核验

    /**
     * Cooldown for the get-code button, created in initView, so getVerifyCode must not run before
     * it.
     */
    private TimeCount time;

//handler
    private String err;
    /**
     * Shared with worker threads: each sender writes the message into err before sending what 0,
     * which handleMessage then shows in a dialog.
     */
    private Handler myHandler;

//服务端接口路径
    private String GetVerificationCodePath = "GetVerificationCode";
    /**
     * Relative names until initData prefixes them with app.caPath, so initData must run only once
     * per instance or the prefix repeats.
     */
    private String verifyVerificationCodePath = "verifyVerificationCode";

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

        // The launching intent must carry a "certInfo" extra; without it the next lines throw on
        // null.
        certInfo = (CertInfo)intent.getSerializableExtra("certInfo");

        applyType = certInfo.getApplyType();
        certType = certInfo.getCertType();
        certSn = certInfo.getCertSN();
        whiteId = certInfo.getWhiteID();

        GetVerificationCodePath = app.caPath + GetVerificationCodePath;
        verifyVerificationCodePath = app.caPath + verifyVerificationCodePath;

        // Handler with no Looper argument binds to the thread that runs initData, so messages from
        // worker threads are handled on that thread.
        myHandler = new Handler(){

            @Override
            public void handleMessage(Message msg) {

                if(msg.what==0){
                    MessageBox msgbox = new MessageBox();
                    msgbox.ShowDialog(context, "提示", err);
                }
                // Success from reCheckIdentify: the step is posted again to the same handler, so
                // it runs after the current message is handled.
                if(msg.what==1){
//把设备号，用户名，手机号，身份证号保存进去
                    myHandler.post(new Runnable(){
                        @Override
                        public void run(){
                            // Stores the current profile values under the "SP" preferences; commit
                            // writes them synchronously before the next screen opens.
                            SharedPreferences preferences = getSharedPreferences("SP", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();

                            editor.putString("deviceNum", deviceNum);
                            editor.putString("userName", userName);
                            editor.putString("phoneNum", phoneNum);
                            editor.putString("idCard", idCard);
                            editor.commit();

                            showToast("身份核验成功");

                            // Replaces the intent field and hands the same CertInfo on, so the
                            // next screen continues the pending request.
                            intent = new Intent();
                            intent.setClass(ReAuthForWaitActivity.this, ApplyWaitAddActivity.class);
                            bundle = new Bundle();
                            bundle.putSerializable("certInfo", certInfo);
                            intent.putExtras(bundle);

                            startActivity(intent);
                            // Closing this screen keeps Back on the next screen from returning to
                            // the check.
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
        // Only changes how letters are displayed; the stored text keeps its case, which is why the
        // comparisons use equalsIgnoreCase.
        et_idcardnum.setTransformationMethod(new  AllCapTransformationMethod());//英文字母设为大写
        et_phonechecknum = findViewById(R.id.et_phonechecknum);
        btn_reauthIdentity = findViewById(R.id.btn_reauthidentity);
        btn_getverify = findViewById(R.id.btn_getverify);

        // If applyType matches none of the three types, the label keeps the layout's default text.
        if(applyType.equals(app.OPTTYPE_ADD)){
            apply_type.setText(app.CERTAPPLY_CN);
        }else if(applyType.equals(app.OPTTYPE_ALTER))
        {apply_type.setText(app.CERTALTER_CN);}
        else if(applyType.equals(app.OPTTYPE_OTHER_REISSUE))
        {apply_type.setText(app.CERTREISSUE_CN);}
        apply_tip.setText("请输入身份证号核验身份");

        // 60 s total with 1 s ticks, so the button stays disabled for about a minute.
        time = new TimeCount(60000,1000);

        btn_getverify.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){
                getVerifyCode();
            }
        });

        btn_reauthIdentity.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                reAuthIdentify();
            }
        });

    }

    /*获取验证码*/
    public void getVerifyCode(){
        // With no network only a tip is shown, and the timer does not start.
        if(!app.hasNet){
            app.showNetTip();
            return;
        }

        // A trimmed value is compared with the stored ID ignoring case, so "…123x" matches a
        // stored "…123X"; any mismatch stops before a code is requested.
        newIdcardNum = et_idcardnum.getText().toString().trim();
        if(CommonUtil.isEmpty(newIdcardNum)){
            showToast("请填入正确的身份证号");
            return;
        }
//新身份证号需要与之前的一致
        if(!newIdcardNum.equalsIgnoreCase(idCard)){
            showToast("身份证号与之前的不匹配");
            return;
        }

        // The cooldown starts before the request, so the button is blocked even when the request
        // then fails.
        time.start();//开始计时器
        DlgWait dlg = new DlgWait();
        dlg.showWait(context, "正在获取验证码...", new DlgWait.WaitDo(){
            @Override
            public void waitDo(){
                try{
                    // Runtime errors from getCheckNum land in this catch and show a generic
                    // message; its own checked exceptions are only logged inside it.
                    getCheckNum();
                }catch(Exception e){
                    Log.i(tag, "获取验证码失败");
                    err = "获取验证码失败";
                    myHandler.sendEmptyMessage(0);
                }
            }
        });
    }


    /*获取验证码网络连接*/
    public void getCheckNum(){
        try{
            // The request sends only device data and the phone number; the server is expected to
            // send the code to that phone.
            Map<String, String> requestParams = new HashMap<String,String>();

            requestParams.put("deviceName", deviceName);
            requestParams.put("deviceOsVersion", deviceOsVersion);
            requestParams.put("deviceNum", deviceNum);
            requestParams.put("phoneNum", phoneNum);

            HttpUtil httpUtil = new HttpUtil();
            String res = httpUtil.post(GetVerificationCodePath, requestParams);

            // A null or empty body counts as failure and gets a generic message.
            if(res==null||"".equals(res)){
                err = "获取验证码失败";
                Log.i(tag, "获取验证码失败");
                myHandler.sendEmptyMessage(0);
            }else{
                JSONObject jsonObject = new JSONObject(res);
                String flag = jsonObject.getString("flag");

                // flag "0" means sent; any other flag is failure, and "message" from the same JSON
                // holds the text to show.
                if(flag.equals("0")){
                    showToast("验证码已发送");
                    Log.i(tag, "获取验证码成功");
                }else{
                    err = new JSONObject(res).getString("message");
                    Log.i(tag, err);
                    myHandler.sendEmptyMessage(0);
                }
            }
        } catch (HttpException e) {
            // These three failures are logged only, so the user gets no dialog for them.
            Log.e(tag, "网络连接失败", e);
        } catch (IOException e) {
            Log.e(tag, "网络连接失败", e);
        } catch (JSONException e) {
            Log.e(tag, "json解析失败", e);
        }
    }


     /*重新身份核验*/
    public void reAuthIdentify(){
        newIdcardNum = et_idcardnum.getText().toString().trim();
        verifyCode = et_phonechecknum.getText().toString().trim();

        if(CommonUtil.isEmpty(newIdcardNum)){
            showToast("请填入正确的身份证号");
            return;
        }

        if(CommonUtil.isEmpty(verifyCode)){
            showToast("验证码不能为空");
            return;
        }
        // Codes must be exactly six characters after trimming; "12345" is rejected here without a
        // request.
        if(verifyCode.length()!=6){
            showToast("请填入正确的验证码");
            return;
        }

// 子线程准备Looper，以便在其中弹出toast
        new Thread(){
            @Override
            public void run(){
                // Gives this thread a message queue, so the Handler below can be created here and
                // the posted Runnable can run.
                Looper.prepare();
                Handler handler = new Handler();

                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        try{
                            reCheckIdentify();
                        }catch(Exception e){
                            Log.i(tag, "身份核验失败");
                            err = "身份核验失败";
                            myHandler.sendEmptyMessage(0);
                        }
                    }
                });

                // Processes the posted Runnable; the loop keeps running after reCheckIdentify
                // returns.
                Looper.loop();
            }
        }.start();
    }

    /*核验身份网络连接*/
    public void reCheckIdentify(){
        try{
            Map<String, String> requestParams = new HashMap<String,String>();
            // The code goes to the server with the same phone and device fields used when it was
            // requested.
            requestParams.put("phoneNum", phoneNum);
            requestParams.put("verificationCodeInput", verifyCode);
            requestParams.put("deviceName", deviceName);
            requestParams.put("deviceOsVersion", deviceOsVersion);
            requestParams.put("deviceNum", deviceNum);


            HttpUtil httpUtil = new HttpUtil();
            String res = httpUtil.post(verifyVerificationCodePath, requestParams);

            if(res==null||"".equals(res)){
                err = "身份核验失败";
                Log.i(tag, "身份核验失败");
                myHandler.sendEmptyMessage(0);
            }else{
                JSONObject jsonObject = new JSONObject(res);
                String flag = jsonObject.getString("flag");

                if(flag.equals("0")){
                    // Only flag "0" moves on, via message 1; failures show the server's "message"
                    // through message 0.
                    Log.i(tag, "身份核验成功");
//跳转到待提交的新增证书界面
                    myHandler.sendEmptyMessage(1);
                }else{
                    err = new JSONObject(res).getString("message");
                    Log.i(tag, err);
                    myHandler.sendEmptyMessage(0);
                }
            }
        } catch (HttpException e) {
            // As in getCheckNum, network and JSON errors are only logged, so no dialog appears.
            Log.e(tag, "网络连接失败", e);
        } catch (IOException e) {
            Log.e(tag, "网络连接失败", e);
        } catch (JSONException e) {
            Log.e(tag, "json解析失败", e);
        }
    }


//返回
    public void back(View view){
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back is consumed and routed through back, which closes this screen without a result.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            back(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Counts down on the get-code button: each tick disables it and shows the seconds left, and
     * onFinish restores the label and re-enables it.
     */
    class TimeCount extends CountDownTimer{

        public TimeCount(long millisInFuture,long countDownInterval){
            super(millisInFuture,countDownInterval);
        }

        @Override
        public void onFinish(){
            btn_getverify.setText("获取验证码");
            btn_getverify.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished){
            btn_getverify.setClickable(false);
            // Integer division drops the fraction, so 59400 ms remaining shows as "(59秒)".
            btn_getverify.setText("获取验证码" + "(" + millisUntilFinished / 1000 + "秒" + ")");
        }
    }


}
