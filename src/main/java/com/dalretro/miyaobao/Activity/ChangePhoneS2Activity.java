/*
 * Second step of changing the account's phone number: the user enters a new 11-digit number,
 * requests an SMS code for it, then submits the code. initData builds the three request paths and
 * a Handler, and initView wires the two buttons. getVerify sends the code request through
 * getCheckNum, and changePhoneNum runs validateCheckNum and then changeReq, but only if
 * codeVerified was set. The request methods report any failure by setting err and sending message
 * 0. A successful change sends message 1, which stores the new number in SharedPreferences,
 * reloads user info and shows a success dialog leading back to MainActivity.
 */
package com.dalretro.miyaobao.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.talvevo.mctk.common.util.CommonUtil;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.MessageBox;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更改手机号——填写新手机号与验证码界面
 */
public class ChangePhoneS2Activity extends BaseActivity {
    private String tag = "ChangePhoneS2Activity";
    EditText et_phonenum,et_phonechecknum;
    TextView apply_tip;
    Button btn_next,btn_getverify;
    private TimeCount time;
    Dialog alert;
    /**
     * Flag shared by the request methods: getCheckNum sets it when a code is sent,
     * validateCheckNum clears it and sets it again on a matching code, and changePhoneNum reads it
     * to decide whether changeReq runs.
     */
    boolean codeVerified = false;//最近一次请求的结果

    /**
     * Each path holds only the endpoint name until initData prefixes app.caPath. initData must run
     * once, because a second run would add the prefix again.
     */
    private String GetVerificationCodePath="GetVerificationCode";//获取手机号短信密码
    private String verifyVerificationCodePath="verifyVerificationCode";//校验手机号短信密码
    private String changePhoneNumPath="changePhoneNum";//修改手机号

    //设备信息（发送请求时用）
    String deviceName,deviceOsVersion,deviceNum;
    //用户信息
    String phoneNum,userName,idCard;
    //用户输入信息
    String newPhoneNum,phoneCheckNum;
    /**
     * Created in initData. Message what 0 shows err in a dialog, and what 1 completes a successful
     * change.
     */
    private Handler myHandler;
    /**
     * Message text that the request methods write just before sending what 0; the handler reads
     * it.
     */
    private String err;

    @Override
    protected void initData() {
        super.initData();
        GetVerificationCodePath=app.caPath+ GetVerificationCodePath;//获取手机号短信密码
        verifyVerificationCodePath=app.caPath+ verifyVerificationCodePath;//校验手机号短信密码
        changePhoneNumPath=app.caPath+ changePhoneNumPath;//修改手机号

        // The old number is used for the masked tip, by getVerify to reject an unchanged number,
        // and as oldPhoneNum in changeReq.
        phoneNum = app.getUserInfo().getPhoneNum();
        userName = app.getUserInfo().getUserName();
        idCard = app.getUserInfo().getIdCard();
        deviceName = app.getUserInfo().getDeviceName();
        deviceOsVersion = app.getUserInfo().getDeviceOsVersion();
        deviceNum = app.getUserInfo().getDeviceNum();
        // A no-argument Handler binds to the looper of the thread running initData, so
        // handleMessage runs on that thread whichever thread sends the message.
        myHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==0){//错误信息
                    new MessageBox().ShowDialog(context,"提示",err);
                }
                if(msg.what==1){//更换成功
                    // The success work is posted as a separate runnable on the same handler, so it
                    // runs after this message has been handled.
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            //保存手机号
                            SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            // The new number is committed before app.initUserInfo is called.
                            editor.putString("phoneNum",newPhoneNum);
                            editor.commit();
                            //初始化user信息
                            app.initUserInfo();
                            //提示用户成功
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
        setContentView(R.layout.activity_changephones2);
        et_phonenum = findViewById(R.id.et_phonenum);
        et_phonechecknum = findViewById(R.id.et_phonechecknum);
        apply_tip = findViewById(R.id.apply_tip);
        btn_next = findViewById(R.id.btn_next);
        btn_getverify = findViewById(R.id.btn_getverify);
        // Masks the 4th to 7th characters, e.g. "13812345678" becomes "138****5678". Needs at
        // least 7 characters.
        apply_tip.setText("手机号:" + phoneNum.substring(0, 3) + "****" + phoneNum.substring(7));

        // 60 s in total, in 1 s steps. getVerify starts it once the number passes its checks, and
        // it keeps btn_getverify unclickable until onFinish.
        time = new TimeCount(60000, 1000);

        //下一步
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePhoneNum();
            }
        });
        //请求验证码
        btn_getverify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network only the tip is shown, and neither the timer nor the request
                // starts.
                if(!app.hasNet) {
                    app.showNetTip();
                    return;
                }
                getVerify();
            }
        });
    }

    /**
     * 获取验证码
     */
    public void getVerify() {
        // The trimmed input is kept in newPhoneNum. changePhoneNum later reads the field again, so
        // changeReq sends whatever is typed at submit time.
        newPhoneNum = et_phonenum.getText().toString().trim();
        if (CommonUtil.isEmpty(newPhoneNum)) {
            showToast("手机号不能为空");
            return;
        }

        // Only the length is checked: 13812345678 (11 characters) passes, while a 10-digit entry
        // stops here.
        if(newPhoneNum.length()!=11){
            showToast("请填入正确的手机号");
            return;
        }

        if(newPhoneNum.equals(phoneNum)){
            showToast("填入号码与原号码相同");
            return;
        }

        // The countdown starts before the request, so it keeps running even if the request then
        // fails.
        time.start();

        final DlgWait dlgWait=new DlgWait();
        dlgWait.showWait(context, "获取验证码...", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                //获取手机号短信密码
                try{
                    getCheckNum(newPhoneNum);
                }catch (Exception e) {
                    Log.i(tag,"获取验证码失败");
                    err="获取验证码失败";
                    myHandler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * 获取手机号短信密码
     * @param newPhoneNum 新手机号
     */
    public void getCheckNum(String newPhoneNum)  {
        // Posts the device fields and the new number. A reply whose flag is "0" means the code was
        // sent; any other flag turns the reply's message into err, and a null or empty reply sends
        // a generic failure.
        try {
            Map<String, String> map = new HashMap<>();
            map.put("deviceName", deviceName);
            map.put("deviceOsVersion", deviceOsVersion);
            map.put("deviceNum", deviceNum);
            map.put("phoneNum", newPhoneNum);//新手机号
            HttpUtil httpUtil = new HttpUtil();
            String retObj = httpUtil.post(GetVerificationCodePath, map);
            if (retObj != null && !"".equals(retObj)) {
                JSONObject jsonObj = new JSONObject(retObj);
                if (jsonObj.getString("flag").equals("0")) {
                    showToast("验证码已发送");
                    Log.i(tag, "获取验证码成功");
                    codeVerified = true;
                } else {
                    codeVerified = false;
                    err=jsonObj.getString("message");
                    Log.i(tag, err);
                    myHandler.sendEmptyMessage(0);
                }
            } else {
                err="获取验证码失败";
                Log.i(tag,err);
                myHandler.sendEmptyMessage(0);
            }
        } catch (HttpException e) {
            showToast("网络连接失败");
            Log.e(tag, "网络连接失败", e);
        } catch (IOException e) {
            showToast("网络连接失败");
            Log.e(tag, "网络连接失败", e);
        } catch (JSONException e) {
            showToast("解析失败");
            Log.e(tag, "json解析失败", e);
        }
    }

    /**
     * 校验手机号短信密码
     * @param newPhoneNum 新手机号
     * @param phoneCheckNum 验证码
     */
    public void validateCheckNum(String newPhoneNum,String phoneCheckNum)  {
        // Cleared first, so a true left by getCheckNum or an earlier check cannot carry over when
        // this request throws or returns nothing.
        codeVerified = false;
        try {
            Map<String, String> map = new HashMap<>();
            map.put("deviceName", deviceName);
            map.put("deviceOsVersion", deviceOsVersion);
            map.put("deviceNum", deviceNum);
            map.put("phoneNum", newPhoneNum);//新手机号
            map.put("verificationCodeInput", phoneCheckNum);//验证码
            HttpUtil httpUtil = new HttpUtil();
            String retObj = httpUtil.post(verifyVerificationCodePath, map);
            if (retObj != null && !"".equals(retObj)) {
                JSONObject jsonObj = new JSONObject(retObj);
                if (jsonObj.getString("flag").equals("0")) {
                    Log.i(tag,"验证码校验成功");
                    codeVerified = true;
                } else {
                    codeVerified = false;
                    err=jsonObj.getString("message");
                    Log.i(tag, "验证码校验失败");
                    myHandler.sendEmptyMessage(0);
                }
            }else{
                err="验证码校验失败";
                Log.i(tag,err);
                myHandler.sendEmptyMessage(0);
            }
        } catch (HttpException e) {
            showToast("网络连接失败");
            Log.e(tag, "网络连接失败", e);
        } catch (IOException e) {
            showToast("网络连接失败");
            Log.e(tag, "网络连接失败", e);
        } catch (JSONException e) {
            showToast("解析失败");
            Log.e(tag, "json解析失败", e);
        }
    }

    /**
     * 修改手机号
     */
    public void changePhoneNum() {
        newPhoneNum = et_phonenum.getText().toString().trim();
        phoneCheckNum = et_phonechecknum.getText().toString().trim();
        if (CommonUtil.isEmpty(newPhoneNum)) {
            showToast("手机号不能为空");
            return;
        }

        if (CommonUtil.isEmpty(phoneCheckNum)) {
            showToast("验证码不能为空");
            return;
        }

        final DlgWait dlgWait=new DlgWait();
        dlgWait.showWait(context, "正在修改手机号...", new DlgWait.WaitDo() {
            @Override
            public void waitDo() {
                //校验手机号短信密码
                try{
                    validateCheckNum(newPhoneNum,phoneCheckNum);
                    // changeReq runs only after the server accepted this code. For example, a
                    // wrong code sets err, sends what 0 and stops here.
                    if(!codeVerified)return;

                    //更改手机号
                    changeReq();
                }catch (Exception e) {
                    Log.i(tag,"更换手机号失败");
                    err="更换手机号失败";
                    myHandler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Sends the user name, ID card number, both phone numbers and the device number. Flag "0"
     * sends what 1 so the new number is saved and announced; any other reply sends what 0 with
     * err.
     */
    public void changeReq(){
        try {
            Map<String, String> map = new HashMap<>();
            map.put("userName", userName);//用户姓名
            map.put("cardNum", idCard);//证件号
            map.put("newPhoneNum", newPhoneNum);//新手机号
            map.put("oldPhoneNum", phoneNum);//原手机号
            map.put("deviceNum", deviceNum);
            HttpUtil httpUtil = new HttpUtil();
            String retObj = httpUtil.post(changePhoneNumPath, map);
            if (retObj != null && !"".equals(retObj)) {
                JSONObject jsonObj = new JSONObject(retObj);
                if (jsonObj.getString("flag").equals("0")) {
                    showToast("更换手机号成功");
                    Log.i(tag, "更换手机号成功");
                    myHandler.sendEmptyMessage(1);
                    codeVerified = true;
                } else {
                    err=jsonObj.getString("message");
                    Log.i(tag, err);
                    myHandler.sendEmptyMessage(0);
                }
            } else {
                err="更换手机号失败";
                Log.i(tag,err);
                myHandler.sendEmptyMessage(0);
            }
        } catch (HttpException e) {
            showToast("网络连接失败");
            Log.e(tag, "网络连接失败", e);
        } catch (IOException e) {
            showToast("网络连接失败");
            Log.e(tag, "网络连接失败", e);
        } catch (JSONException e) {
            showToast("网络连接失败");
            Log.e(tag, "json解析失败", e);
        }
    }

    /**
     * 获取验证码倒计时
     *
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            btn_getverify.setText("获取验证码");
            btn_getverify.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Clickability is switched off again on every tick, so the button stays unclickable
            // for the whole countdown.
            btn_getverify.setClickable(false);
            // millisUntilFinished / 1000 is integer division, so a tick at 59400 ms shows 59秒.
            btn_getverify.setText("获取验证码(" + millisUntilFinished
                    / 1000 + "秒)");
        }
    }

    /**
     * 更换成功提示框
     */
    public void alertTip(){
        // Not cancelable, so the back key cannot dismiss it. The only way out is btn_sure, which
        // opens MainActivity and finishes this screen.
        alert = new Dialog(this);
        alert.setCancelable(false);
        View dialogLayout = LayoutInflater.from(this).inflate(
                R.layout.frame_success, null);
        alert.setContentView(dialogLayout);
        TextView tv_message = dialogLayout.findViewById(R.id.apply_tip);
        Button btn_sure = dialogLayout.findViewById(R.id.btn_sure);
        tv_message.setText("手机号更换成功");
        btn_sure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alert.dismiss();
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        Window window=alert.getWindow();
        // The window background is made transparent, so only the inflated layout is drawn.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // With CENTER gravity, y is an offset from the centred position; -20 moves the dialog 20
        // pixels up.
        lp.y=-20;
        window.setAttributes(lp);
        alert.show();
    }

    public void back(View v) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode,  KeyEvent event) {
        // The back key goes through back(null), which finishes this screen; returning true
        // consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
