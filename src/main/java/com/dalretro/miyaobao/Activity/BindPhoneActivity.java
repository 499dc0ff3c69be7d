/*
 * Binds a phone number by requesting an SMS verification code from the server and then checking
 * the code the user enters; on success it opens AuthIdentityActivity with the number. initData
 * prefixes both endpoint paths with app.caPath and builds a handler: message 0 shows err in a
 * message box, and message 1 toasts and navigates. getVerify validates the number, starts a
 * 60-second button countdown and schedules getCheckNum two seconds later on a Timer. checkVerify
 * validates both fields and calls validateCheckNum. Both request methods share a device identity
 * kept in the "SP" preferences, generating and saving it when none is stored. The err field
 * carries error text to the handler, so it is set before each sendEmptyMessage(0).
 */
package com.dalretro.miyaobao.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.talvevo.mctk.common.util.CommonUtil;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.SystemUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneActivity extends BaseActivity{

    private String tag = "BindPhoneActivity";

    /**
     * Locks the get-code button and shows the remaining seconds after each request.
     */
    private TimeCount time;
    //界面定义
    EditText et_phone_num;
    EditText et_phone_checkNum;
    Button btn_getVerify;
    Button btn_checkVerify;
    //path地址
    private String GetVerificationCodePath = "GetVerificationCode";
    private String verifyVerificationCodePath = "verifyVerificationCode";
    //几项重要信息
    String phoneNum;
    String verifyCode;
    String deviceName;
    String deviceOsVersion;
    String deviceNum;
    //异常提示
    private String err;

    // 用于搞提示
    private Handler myHandler;
    LinearLayout phone_layout;

    // 先重写initData()这个函数， 再在里面调用父类的同名函数
    @Override
    protected void initData() {
        super.initData();
        GetVerificationCodePath = app.caPath + GetVerificationCodePath;
        verifyVerificationCodePath = app.caPath + verifyVerificationCodePath;

        // 消息处理
        myHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0){
                    new MessageBox().ShowDialog(context, "提示", err);
                }
                if (msg.what == 1){
                    myHandler.post(new Runnable() {
                        public void run() {
                            showToast("验证码校验成功");

                            // This activity is not finished, so it stays on the back stack beneath
                            // the identity screen.
                            Intent i = new Intent(context, AuthIdentityActivity.class);
                            i.putExtra("phoneNum", phoneNum);
                            startActivity(i);

                        }
                    });
                }
            }
        };
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_bindphone);
        et_phone_num = findViewById(R.id.et_phonenum);
        et_phone_checkNum = findViewById(R.id.et_phonechecknum);
        btn_getVerify = findViewById(R.id.btn_getverify);
        btn_checkVerify = findViewById(R.id.btn_checkverify);
        phone_layout = findViewById(R.id.phone_layout);
        // 这里得到的距离单位是px，50dp需要先转化成px
        int blank = getResources().getDisplayMetrics().heightPixels/2- dip2px(50);

        // 这里必须得用RelativeLayout.LayoutParams，现在LinearLayout和RelativeLayout兼用中
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) phone_layout.getLayoutParams();
        layoutParams.setMargins(0,blank,0,0);
        // Runs for 60000 ms and ticks every 1000 ms; it is created once and restarted on each
        // request.
        time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
        //获取验证码
        btn_getVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerify();
            }
        });

        btn_checkVerify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkVerify();
            }
        });
        et_phone_num.setText(phoneNum);

        // The update prompt is shown only when updateTipNum is 0 and a newer version has been
        // flagged.
        if (app.updateTipNum == 0 && app.isHaveNewVersion) {
            app.updateTip(context);
        }
    }

    // dp和px转换，两个函数
    public int dip2px(int dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 50 dp at density 2.75 gives 137.5 + 0.5 = 138.
        return (int) (dpValue * scale + 0.5);
    }

    public int px2dip(int pxValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // The inverse rounding: 138 px at density 2.75 gives 50.18 + 0.5, which truncates to 50.
        return (int) (pxValue / scale + 0.5f);
    }

    public void getVerify(){
        //手机验证
        phoneNum = et_phone_num.getText().toString().trim();
        if(CommonUtil.isEmpty(phoneNum)){
            showToast("手机号不能为空");
            return ;
        }
        //手机号格式检验
        if(phoneNum.length() != 11){
            showToast("请填入正确的手机号");
            return;

        }
        if (!app.hasNet) {
            app.showNetTip();
            return;
        }
        // The countdown starts before any request is made, so the button stays locked for 60 s
        // even if sending fails.
        time.start();
        new DlgWait().showWait(context, "正在获取验证码...", new DlgWait.WaitDo() {

            public void waitDo() {
                try {
                    // The task runs on the Timer's own thread after 2000 ms and rechecks the
                    // network at that moment; if that check fails, no request is sent and no
                    // message is shown.
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (app.checkcurrentNet()) {
                                getCheckNum(phoneNum);
                            }
                        }
                    };

                    Timer timer = new Timer();
                    //暂停2秒
                    timer.schedule(task, 2000);
                } catch (Exception e) {
                    // This catch only covers scheduling the task; failures inside getCheckNum are
                    // handled by that method.
                    Log.i(tag, "获取验证码失败");
                    err = "获取验证码失败";
                    myHandler.sendEmptyMessage(0);
                }
            }
        });

    }

    // 用于获取验证码
    public void getCheckNum(String phoneNum){
        try {
            //调用http链接
            Map<String,String> paramsMap = new HashMap<String,String>();
            SharedPreferences settings = getSharedPreferences("SP", MODE_PRIVATE);
            deviceName = settings.getString("deviceName", "");
            deviceOsVersion = settings.getString("deviceOsVersion", "");
            deviceNum = settings.getString("deviceNum", "");
            // New values are generated only when all three are empty; if any one is stored, the
            // stored values are sent as they are.
            if ((CommonUtil.isEmpty(deviceName) && CommonUtil.isEmpty(deviceOsVersion) && CommonUtil.isEmpty(deviceNum))) {
                deviceName = SystemUtil.getDeviceName();
                deviceOsVersion = SystemUtil.getSystemVersion();
                deviceNum = SystemUtil.getUniqueId(getApplication());
                // 保存到SP
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("deviceName", deviceName);
                editor.putString("deviceOsVersion", deviceOsVersion);
                editor.putString("deviceNum", deviceNum);
                editor.commit();
                // Called only on the path where a fresh device identity was just saved.
                app.initUserInfo();
            }
            paramsMap.put("deviceName", deviceName);
            paramsMap.put("deviceOsVersion", deviceOsVersion);
            paramsMap.put("deviceNum", deviceNum);
            paramsMap.put("phoneNum", phoneNum);

            HttpUtil httpUtil = new HttpUtil();

            String result = httpUtil.post(GetVerificationCodePath, paramsMap);
            //检测
            if(result != null && !"".equals(result)){
                // A "flag" of "0" means the code was sent, and anything else shows the server's
                // "message". A reply without these keys throws JSONException and ends in the
                // parse-failure toast.
                boolean flag = (new JSONObject(result)).getString("flag").equals("0");
                if(flag){
                    showToast("验证码已发送");
                    Log.i(tag, "获取验证码成功");
                }else{
                    err = (new JSONObject(result)).getString("message");
                    myHandler.sendEmptyMessage(0);
                }
            }else{
                err = "获取验证码失败";
                Log.i(tag, "获取验证码失败");
                myHandler.sendEmptyMessage(0);
            }

        } catch (HttpException e) {
            showToast("网络连接失败");
            Log.e(tag, "网络连接失败", e);
        } catch( IOException e){
            showToast("网络连接失败");
            Log.e(tag, "网络连接失败", e);
        } catch (JSONException e) {
            showToast("解析失败");
            Log.e(tag, "json解析失败", e);
        }
    }


    public void checkVerify(){

        //手机验证
        phoneNum = et_phone_num.getText().toString().trim();
        verifyCode = et_phone_checkNum.getText().toString().trim();

        if(CommonUtil.isEmpty(phoneNum)){
            showToast("手机号不能为空");
            return ;
        }
        //手机号格式检验
        if(phoneNum.length() != 11){
            showToast("请填入正确的手机号");
            return;

        }

        //验证码格式检验
        if(CommonUtil.isEmpty(verifyCode)){
            showToast("验证码不能为空");
            return ;
        }
        // The code must be exactly 6 characters; "12345" or "1234567" are rejected before any
        // request is made.
        if(verifyCode.length() != 6){
            showToast("请填入正确的验证码");
            return;
        }
        if (!app.hasNet) {
            app.showNetTip();
            return;
        }

        new DlgWait().showWait(context, "正在校验验证码...", new DlgWait.WaitDo() {
            public void waitDo() {
                try {
                    // validateCheckNum handles its own HTTP, IO and JSON exceptions, so this catch
                    // only sees other exceptions.
                    validateCheckNum(phoneNum, verifyCode);
                } catch (Exception e) {
                    Log.i(tag, "校验验证码失败");
                    err = "校验验证码失败";
                    myHandler.sendEmptyMessage(0);
                }
            }
        });
    }

    public void validateCheckNum(String phoneNum,String verifyCode){
        try {
            //调用http链接
            Map<String,String> paramsMap = new HashMap<String,String>();
            SharedPreferences settings = getSharedPreferences("SP", MODE_PRIVATE);
            deviceName = settings.getString("deviceName", "");
            deviceOsVersion = settings.getString("deviceOsVersion", "");
            deviceNum = settings.getString("deviceNum", "");
            // Same device-identity step as in getCheckNum, so both requests send an identical
            // identity.
            if ((CommonUtil.isEmpty(deviceName) && CommonUtil.isEmpty(deviceOsVersion) && CommonUtil.isEmpty(deviceNum))) {
                deviceName = SystemUtil.getDeviceName();
                deviceOsVersion = SystemUtil.getSystemVersion();
                deviceNum = SystemUtil.getUniqueId(getApplication());
                // 保存到SP
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("deviceName", deviceName);
                editor.putString("deviceOsVersion", deviceOsVersion);
                editor.putString("deviceNum", deviceNum);
                editor.commit();
                app.initUserInfo();
            }
            paramsMap.put("deviceName", deviceName);
            paramsMap.put("deviceOsVersion", deviceOsVersion);
            paramsMap.put("deviceNum", deviceNum);
            paramsMap.put("phoneNum", phoneNum);
            // The typed code goes under "verificationCodeInput" along with the phone number it was
            // sent to.
            paramsMap.put("verificationCodeInput",verifyCode);


            HttpUtil httpUtil = new HttpUtil();

            String result = httpUtil.post(verifyVerificationCodePath, paramsMap);
            //检测
            if(result != null && !"".equals(result)){
                boolean flag = (new JSONObject(result)).getString("flag").equals("0");
                if(flag){
                    Log.i(tag, "验证码校验成功");
                    // Message 1 makes the handler toast and open AuthIdentityActivity with
                    // phoneNum.
                    myHandler.sendEmptyMessage(1);
                }else{
                    // The server's "message" text becomes what the failure box shows.
                    err = (new JSONObject(result)).getString("message");
                    Log.i(tag, "验证码校验失败");
                    myHandler.sendEmptyMessage(0);
                }
            }else{
                err = "验证码校验失败";
                Log.i(tag, "验证码校验失败");
                myHandler.sendEmptyMessage(0);
            }

        } catch (HttpException e) {
            showToast("网络连接失败");
            Log.e(tag, "网络连接失败", e);
        } catch( IOException e){
            showToast("网络连接失败");
            Log.e(tag, "网络连接失败", e);
        } catch (JSONException e) {
            showToast("解析失败");
            Log.e(tag, "json解析失败", e);
        }
    }

    /**
     * Drives the get-code button: each tick disables it and shows whole seconds left, and
     * finishing re-enables it.
     */
    class TimeCount extends CountDownTimer{

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            btn_getVerify.setText("获取验证码");
            btn_getVerify.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            btn_getVerify.setClickable(false);
            // Integer division drops the fraction, so 45300 ms left shows 45.
            btn_getVerify.setText(millisUntilFinished / 1000 +"秒后重新获取");
        }
    }

    //back键退出应用，屏蔽menu键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back exits the whole app instead of returning to a previous screen, and the menu key
            // is consumed with no action.
            app.exitApp();
            System.exit(0);
            return true;
        }else if(keyCode == KeyEvent.KEYCODE_MENU){
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }

    }
}
