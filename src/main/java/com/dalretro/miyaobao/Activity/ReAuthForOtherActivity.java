/*
 * Re-verifies the user's identity before a certificate application. The entered ID card number
 * must match the stored one, and then an SMS code is requested for the stored phone. Submitting
 * checks the code with the server, then fetches the certificate subject, user id and algorithm and
 * opens ApplyAddActivity with them. Network work reports back through myHandler: message 0 shows
 * the shared err text in a dialog, and message 1 moves on. Because of this, err and the result
 * fields must be written before the message is sent. initData must run before any request, since
 * it builds the full request URLs.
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
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.AllCapTransformationMethod;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

public class ReAuthForOtherActivity extends BaseActivity {
	private String tag = "ReAuthForOtherActivity";
	/**
	 * Read by the handler for message 0, so every failure path sets it before calling
	 * sendEmptyMessage(0).
	 */
	private String err;// 错误信息
	/**
	 * Relative endpoint names; initData prefixes app.caPath onto each of the three, turning them
	 * into the URLs passed to HttpUtil.post.
	 */
	private String getSubjectOtherPath = "getSubjectOther";
	private String GetVerificationCodePath = "GetVerificationCode";
	private String verifyVerificationCodePath = "verifyVerificationCode";
	private Handler myHandler;
	EditText et_idcardnum, et_phonechecknum;
	Button btn_getverify, btn_reauthIdentity;
	TextView apply_type, apply_tip;
	private TimeCount time;
	String applyType;
	Intent intent;
	Bundle bundle;
	String newIdcardNum, idCard, phoneNum, deviceName, deviceOsVersion,deviceNum, verifyCode, subject, userId, certAlg,userName;

	protected void initData() {
		super.initData();
		idCard = app.getUserInfo().getIdCard();
		phoneNum = app.getUserInfo().getPhoneNum();
		deviceName = app.getUserInfo().getDeviceName();
		deviceOsVersion = app.getUserInfo().getDeviceOsVersion();
		deviceNum=app.getUserInfo().getDeviceNum();
		userName=app.getUserInfo().getUserName();
		getSubjectOtherPath = app.caPath + getSubjectOtherPath;
		GetVerificationCodePath = app.caPath + GetVerificationCodePath;
		verifyVerificationCodePath = app.caPath + verifyVerificationCodePath;
		// The no-argument Handler is bound to the Looper of the thread running initData. This lets
		// worker threads post results that are then handled on that thread. Message 1 forwards
		// userId, subject and certAlg, which getSubject stores before sending it.
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					new MessageBox().ShowDialog(context, "提示", err);
				}
				if (msg.what == 1) {
					showToast("身份核验成功");
					intent=new Intent();
					intent.setClass(ReAuthForOtherActivity.this, ApplyAddActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("subject", subject);
					intent.putExtra("certAlg", certAlg);
					startActivity(intent);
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
		et_idcardnum.setTransformationMethod(new AllCapTransformationMethod());
		et_phonechecknum = findViewById(R.id.et_phonechecknum);
		btn_reauthIdentity = findViewById(R.id.btn_reauthidentity);
		btn_getverify = findViewById(R.id.btn_getverify);
		apply_type.setText("证书申请");
		apply_tip.setText("请输入身份证号核验身份");
		// Sixty seconds with one-second ticks, so the resend button shows a whole-second
		// countdown, e.g. 45000 ms left reads "45秒后重新获取".
		time = new TimeCount(60000L, 1000L);
		btn_getverify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getVerifyCode();
			};
		});
		btn_reauthIdentity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reAuthIdentify();

			}
		});
	}

	public void getVerifyCode() {
		// Without a network, the method returns before validating input or starting the countdown.
		if(!app.hasNet){
			app.showNetTip();
			return;
		}
		newIdcardNum = et_idcardnum.getText().toString().trim();
		if (CommonUtil.isEmpty(newIdcardNum )) {
			showToast("请填入正确的身份证号");
			return;
		}
		// Compared ignoring case because AllCapTransformationMethod only changes how the text is
		// displayed, not the typed text, so a lower-case "x" still matches a stored "X".
		if(!newIdcardNum.equalsIgnoreCase(idCard)){
			showToast("身份证号与之前的不匹配");
			return;
		}
		// The countdown starts before the request is made, so the button stays locked for 60 s
		// even if sending fails.
		time.start();
		DlgWait dw=new DlgWait();
		dw.showWait(context, "正在获取验证码...", new DlgWait.WaitDo(){

			@Override
			public void waitDo() {
				try{
					getCheckNum();
					}catch(Exception ex){
						Log.i(tag, "获取验证码失败");
						err = "获取验证码失败";
						myHandler.sendEmptyMessage(0);
					}
				
			}
			
		});		
		
	}

	/**
	 * Posts the device details and stored phone number. A JSON flag of "0" means the code was
	 * sent; any other flag shows the server's message. An empty or null response, HTTP or IO
	 * errors, and JSON errors each map to a fixed message shown through handler message 0.
	 */
	public void getCheckNum(){
		try {
			/**设置参数*/
			Map<String, String> params = new HashMap<String, String>();
			params.put("deviceName", deviceName);
			params.put("deviceOsVersion", deviceOsVersion);
			params.put("deviceNum", deviceNum);
			params.put("phoneNum", phoneNum);

			String content = new HttpUtil().post(GetVerificationCodePath, params);
			if (content != null && !"".equals(content)) {
				JSONObject jsItem = new JSONObject(content);
				String flag = jsItem.getString("flag");
				if (flag.equals("0")) {
					showToast("验证码已发送");
					Log.i(tag, "获取验证码成功");
				} else {
					err = new JSONObject(content).getString("message");
					Log.i(tag, err);
					myHandler.sendEmptyMessage(0);
				}
			} else {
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

	/**
	 * Checks run in order: ID not empty, ID matches the stored one, code not empty, code exactly 6
	 * characters. For example, "12345" passes the empty check but is rejected at the length check.
	 */
	public void reAuthIdentify() {
		newIdcardNum = et_idcardnum.getText().toString().trim();
		verifyCode = et_phonechecknum.getText().toString().trim();
		if (CommonUtil.isEmpty(newIdcardNum)) {
			showToast("请填入正确的身份证号");
			return;}
		if(!newIdcardNum.equalsIgnoreCase(idCard)){
			showToast("身份证号与之前的不匹配");
			return;
		}
		if (CommonUtil.isEmpty(verifyCode)) {
			showToast("验证码不能为空");
			return;
		}
		if (verifyCode.length() != 6) {
			showToast("请填入正确的验证码");
			return;
		}
		// The worker prepares a Looper so a no-argument Handler can be created on it. The posted
		// runnable runs getSubject on this worker once Looper.loop() starts; any exception that
		// escapes becomes a generic failure message.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				new Handler().post(new Runnable() {
					public void run() {
						try {
							getSubject();
						} catch (Exception ex) {
							Log.i(tag, "获取散户证书主题失败");
							err = "获取散户证书主题失败";
							myHandler.sendEmptyMessage(0);
						}
					}

				});
				Looper.loop();

			}
		}.start();
	}

	/**
	 * Makes two requests in order. The code is verified first, and a flag other than "0" stops
	 * there with the server's message. Only then is the subject requested, using the phone number,
	 * user name and stored ID card number.
	 */
	public void getSubject() {
		try {
			/**先校验验证码*/
			Map<String, String> check = new HashMap<String, String>();
			check.put("deviceName", deviceName);
			check.put("deviceOsVersion", deviceOsVersion);
			check.put("deviceNum", deviceNum);
			check.put("phoneNum", phoneNum);
			check.put("verificationCodeInput", verifyCode);
			JSONObject checked = new JSONObject(new HttpUtil().post(verifyVerificationCodePath, check));
			if (!checked.getString("flag").equals("0")) {
				err = checked.getString("message");
				myHandler.sendEmptyMessage(0);
				return;
			}
			/**设置参数*/
			Map<String, String> params = new HashMap<String, String>();
			params.put("phoneNum", phoneNum);
			params.put("userName", userName);
			params.put("cardNum", idCard);
			

			String content = new HttpUtil().post(getSubjectOtherPath, params);
			if (content != null && !"".equals(content)) {
				JSONObject jsItem = new JSONObject(content);
				String flag = jsItem.getString("flag");
				if (flag.equals("0")) {
					// These fields are set before message 1 is sent, because the handler reads
					// them to build the next activity's extras.
					subject = jsItem.getString("subjectOrSubjectRule");
					userId = jsItem.getString("userId");
					certAlg = jsItem.getString("secretType");
					Log.i(tag, "获取证书主题成功");
					myHandler.sendEmptyMessage(1);
				} else {
					err = new JSONObject(content).getString("message");
					Log.i(tag, err);
					myHandler.sendEmptyMessage(0);
				}
			} else {
				err = "获取证书主题失败";
				Log.i(tag, "获取证书主题失败");
				myHandler.sendEmptyMessage(0);
			}
		} catch (HttpException e) {
			err = "网络连接失败";
			myHandler.sendEmptyMessage(0);
		} catch (IOException e) {
			err = "网络连接失败";
			myHandler.sendEmptyMessage(0);
		} catch (JSONException e) {
			Log.e(tag, "json字符串解析失败", e);
			err = "获取证书主题失败";
			myHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * onTick disables the button and shows the remaining whole seconds; onFinish restores the
	 * label and makes the button clickable again.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			btn_getverify.setText("获取验证码");
			btn_getverify.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			btn_getverify.setClickable(false);
			btn_getverify.setText((millisUntilFinished / 1000) + "秒后重新获取");
		}
	}

	public void back(View v) {
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			back(null);

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
