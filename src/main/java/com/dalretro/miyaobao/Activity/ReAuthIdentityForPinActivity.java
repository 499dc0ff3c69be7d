/*
 * Verifies the user's identity before a forgotten PIN can be reset, using the registered ID card
 * number and an SMS verification code. The registered ID card, phone and device details are read
 * from app.getUserInfo() in initData. getVerifyCode checks the typed ID card against the
 * registered one, starts a 60-second button lockout and has getCheckNum request a code.
 * reAuthIdentify checks the typed code on a separate thread through reCheckIdentify. Both requests
 * report back through myHandler: message 0 shows the shared err text and message 1 opens
 * RetrievePinActivity.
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
 * 忘记PIN码页
 * 身份证号与手机验证码核验身份
 * 
 * */
public class ReAuthIdentityForPinActivity extends BaseActivity{
	private String tag = "ReAuthIdentityForPinActivity";

	TextView apply_type,apply_tip;
	EditText et_idcardnum,et_phonechecknum;
	Button btn_getverify,btn_reauthIdentity;
	Bundle bundle;
	Intent intent;
	/**
	 * Filled from the stored user info in initData; idCard is the registered number that the typed
	 * ID card must match, and phoneNum is the number the code is sent to and checked against.
	 */
	String idCard,phoneNum,deviceName,deviceOsVersion,deviceNum;
	String applyType,certType,userName, certSn;
	String newIdcardNum,verifyCode;
	CertInfo certInfo;
	Class action;
	/**
	 * Only relative names here; initData prefixes them with app.caPath, so initData must run
	 * before either request is sent.
	 */
	private String GetVerificationCodePath  = "GetVerificationCode";   //获取验证码
	private String verifyVerificationCodePath = "verifyVerificationCode"; //验证验证码
	/**
	 * Shared between the request code and myHandler: each failure path writes err first and then
	 * sends message 0, so the dialog shows that latest text.
	 */
	private String err;
	private Handler myHandler;

	private TimeCount time;

	protected void initData() {
		super.initData();

		idCard = app.getUserInfo().getIdCard();
		phoneNum = app.getUserInfo().getPhoneNum();
		deviceName = app.getUserInfo().getDeviceName();
		deviceOsVersion = app.getUserInfo().getDeviceOsVersion();
		deviceNum = app.getUserInfo().getDeviceNum();
		userName = app.getUserInfo().getUserName();

		GetVerificationCodePath = app.caPath + GetVerificationCodePath;
		verifyVerificationCodePath = app.caPath + verifyVerificationCodePath;

		// Built with the no-argument constructor, so it is bound to the looper of the thread that
		// runs initData. That lets the worker code hand its results back to that thread.
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					MessageBox msgbox = new MessageBox();
					msgbox.ShowDialog(context, "提示", err);
				}
				if (msg.what == 1) {
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							showToast("身份核验成功");
							startActivity(new Intent(context,RetrievePinActivity.class));
							finish();
						}
					});
				}
			}
		};

	}

	protected void initView() {
		super.initView();
		setContentView(R.layout.activity_reauthidentity);

		apply_type = findViewById(R.id.apply_type);
		apply_tip = findViewById(R.id.apply_tip);
		et_idcardnum = findViewById(R.id.et_idcardnum);
		// The transformation only changes how the text is shown. getText still returns the case
		// the user typed, which is why the comparison below ignores case.
		et_idcardnum.setTransformationMethod(new AllCapTransformationMethod());
		et_phonechecknum = findViewById(R.id.et_phonechecknum);
		btn_reauthIdentity = findViewById(R.id.btn_reauthidentity);
		btn_getverify = findViewById(R.id.btn_getverify);

		apply_type.setText("找回PIN码");
		apply_tip.setText("请输入身份证号核验身份");
		//验证码倒计时
		time = new TimeCount(60000, 1000);
		//获取验证码
		btn_getverify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getVerifyCode();
			}
		});
		//身份核验
		btn_reauthIdentity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				reAuthIdentify();
			}
		});
	}


	/**************************获取验证码****************************/


	public void getVerifyCode(){
		// With no network only the hint is shown, and no timer or request is started.
		if (!app.hasNet) {
			app.showNetTip();
		} else {
			newIdcardNum = et_idcardnum.getText().toString().trim();
			//非空校验
			if(CommonUtil.isEmpty(newIdcardNum)){
				showToast("请填入正确的身份证号");
			}else{
				// Case is ignored, so a trailing lowercase "x" typed by the user matches a stored
				// uppercase "X".
				if(!newIdcardNum.equalsIgnoreCase(idCard)){
					showToast("身份证号与之前登记的不匹配");
				}else{
					// The lockout starts before the request is sent, so the button stays disabled
					// for the full minute even when the request fails.
					time.start();
					DlgWait dlgwait = new DlgWait();
					dlgwait.showWait(context, "正在获取验证码...", new DlgWait.WaitDo() {
						public void waitDo() {
							try{
								getCheckNum();
							}catch(Exception e){
								Log.i(tag, "获取验证码失败");
								err = "获取验证码失败";
								myHandler.sendEmptyMessage(0);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Posts the device fields and the registered phone number, not the typed ID card. A reply
	 * whose "flag" is "0" means the code was sent; any other flag shows the reply's "message".
	 * Network, parse and empty-reply failures each show a fixed message.
	 */
	public void getCheckNum(){

		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("deviceName", deviceName);
			map.put("deviceOsVersion", deviceOsVersion);
			map.put("deviceNum", deviceNum);
			map.put("phoneNum", phoneNum);
			String result = new HttpUtil().post(GetVerificationCodePath, map);


			if(result!=null&&!"".equals(result)){

				JSONObject json = new JSONObject(result);
				String flag = json.getString("flag");

				if(flag.equals("0")) {
					showToast("验证码已发送");
					Log.i(tag, "获取验证码成功");
				}else{
					// Reads "message" from a fresh parse of the same reply text.
					err = new JSONObject(result).getString("message");
					Log.i(tag, err);
					myHandler.sendEmptyMessage(0);
				}
			}else{
				err = "获取验证码失败";
				Log.i(tag, "获取验证码失败");
				myHandler.sendEmptyMessage(0);
			}

		} catch (HttpException e) {
			Log.e(tag, "网络连接失败", e);
			err = "网络连接失败";
			myHandler.sendEmptyMessage(0);
		} catch (IOException e) {
			Log.e(tag, "网络连接失败", e);
			err = "网络连接失败";
			myHandler.sendEmptyMessage(0);
		} catch (JSONException e) {
			Log.e(tag, "json解析失败", e);
			err = "获取验证码失败";
			myHandler.sendEmptyMessage(0);
		}

	}


	/**************************倒计时****************************/
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕的方法
			btn_getverify.setText("获取验证码");
			btn_getverify.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Runs on every tick so the button stays unclickable while the countdown lasts.
			btn_getverify.setClickable(false);
			// Whole seconds, rounded down: 45300 ms left shows "45秒后重新获取".
			btn_getverify.setText(millisUntilFinished / 1000 + "秒后重新获取");
		}
	}


	/**************************身份核验****************************/


	public void reAuthIdentify(){
		newIdcardNum = et_idcardnum.getText().toString().trim();
		verifyCode = et_phonechecknum.getText().toString().trim();

		//非空校验
		if(CommonUtil.isEmpty(newIdcardNum)){
			showToast("请填入正确的身份证号");
		}else{
			if(CommonUtil.isEmpty(verifyCode)){
				showToast("验证码不能为空");
			}else{
				// Only the length is checked here, so any six characters are sent, and the server
				// decides whether the code is right.
				if(verifyCode.length()!=6){
					showToast("请填入正确的验证码");
				}else{
					new Thread(){
						public void run()
						{
							// Gives this new thread its own looper, so the handler below queues
							// the runnable on this thread and the request runs off the thread that
							// owns myHandler.
							Looper.prepare();
							Handler handler =new Handler();
							handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											try{
												reCheckIdentify();
											}catch(Exception e){
												Log.i(tag, "身份核验失败");
												err = "身份核验失败";
												myHandler.sendEmptyMessage(0);
											}
										}
									});
							// Starts processing the queued runnable. loop() does not return until
							// the looper is quit, so this thread keeps running after the check.
							Looper.loop();
						};
					}.start();
				}
			}
		}
	}

	/**
	 * Sends the phone number, the typed code as "verificationCodeInput" and the device fields. A
	 * "flag" of "0" sends message 1, which shows the success toast, opens RetrievePinActivity and
	 * finishes this screen. Any other reply or failure sets err and sends message 0.
	 */
	public void reCheckIdentify(){

		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("phoneNum", phoneNum);
			map.put("verificationCodeInput", verifyCode);
			map.put("deviceName", deviceName);
			map.put("deviceOsVersion", deviceOsVersion);
			map.put("deviceNum", deviceNum);
			String result = new HttpUtil().post(verifyVerificationCodePath, map);


			if(result!=null&&!"".equals(result)){

				JSONObject json = new JSONObject(result);

				String flag = json.getString("flag");

				if(flag.equals("0")) {
					Log.i(tag, "身份核验成功");
					myHandler.sendEmptyMessage(1);
				}else{
					err = new JSONObject(result).getString("message");
					Log.i(tag, err);
					myHandler.sendEmptyMessage(0);
				}
			}else{
				err = "身份核验失败";
				Log.i(tag, "身份核验失败");
				myHandler.sendEmptyMessage(0);
			}

		} catch (HttpException e) {
			Log.e(tag, "网络连接失败", e);
			err = "网络连接失败";
			myHandler.sendEmptyMessage(0);
		} catch (IOException e) {
			Log.e(tag, "网络连接失败", e);
			err = "网络连接失败";
			myHandler.sendEmptyMessage(0);
		} catch (JSONException e) {
			Log.e(tag, "json解析失败", e);
			err = "身份核验失败";
			myHandler.sendEmptyMessage(0);
		}
	}


	/**************************返回****************************/

	// 返回按钮处理
	public void back(View v) {
		finish();
	}

	/**
	 * Returning true consumes the back key, so the default handling is skipped and back() simply
	 * finishes the screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 监控/拦截/屏蔽返回键
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
