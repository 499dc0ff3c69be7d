/*
 * Lets the user revoke the certificate carried in the launching intent, after proving their
 * identity again. initData reads the stored user and certificate data and turns the servlet names
 * into full paths. initView wires the buttons and the reason spinner. getVerifyCode compares the
 * typed ID number with the stored one, starts a 60-second countdown and requests an SMS code.
 * revokeCert's confirm button checks that code through reCheckIdentify and then calls revokeReq,
 * and results come back through myHandler codes that share err and the alert field.
 */
package com.dalretro.miyaobao.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.com.talvevo.mctk.common.util.CommonUtil;

import com.dalretro.miyaobao.AppConfig;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.CertInfo;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.AllCapTransformationMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 挂失、注销证书
 */
public class ApplyRevokeLoseActivity extends BaseActivity {
	TextView apply_type;
	TextView apply_tip;
	EditText et_idcardnum;
	EditText et_phonechecknum;
	Button btn_revoke;
	Button btn_getverify;
	EditText revokeDes;
	private Spinner revokeReason;
	private Handler myHandler;
	/**
	 * Text shown by handler code 0; each failing request overwrites it just before sending that
	 * code.
	 */
	private String err;
	private String tag = "ApplyRevokeLoseActivity";
	private ArrayAdapter<String> arr_adapter;
	// 原因选择列表
	private List<String> reasonList = new ArrayList<String>();
	/**
	 * Holds the confirmation dialog from revokeCert until alertTip replaces it with the success
	 * dialog, so a listener's alert.dismiss() closes whichever dialog is currently stored here.
	 */
	Dialog alert;
	// 获取验证码servlet
	private String GetVerificationCodePath = "GetVerificationCode";
	AppConfig appConfig;
	String userName;
	String idCard;
	String phoneNum;
	String deviceOsVersion;
	String deviceName;
	String deviceNum;
	String applyType;
	String certType;
	String certSn;
	String subject;
	Intent intent;
	CertInfo certInfo;
	/**
	 * Created in initView and started by getVerifyCode; while it runs it keeps btn_getverify
	 * unclickable.
	 */
	private TimeCount time;
	String newIdcardNum;
	boolean identityVerified;
	/**
	 * Holds the server-side reason code, not the spinner text; only onItemSelected assigns it, and
	 * revokeReq sends it.
	 */
	String cancelReason;
	String cancelDes;
	private String certCancelPath = "certCancel";
	// 验证码校验路径
	private String verifyVerificationCodePath = "verifyVerificationCode";
	// 验证码
	String verifyCode;

	@Override
	protected void initData() {
		super.initData();

		// The cast holds only if the application class is AppConfig; the user fields below come
		// from its stored user info.
		appConfig = (AppConfig) getApplication();

		// 用户信息
		userName = appConfig.getUserInfo().getUserName();
		idCard = appConfig.getUserInfo().getIdCard();
		phoneNum = appConfig.getUserInfo().getPhoneNum();
		deviceOsVersion = appConfig.getUserInfo().getDeviceOsVersion();
		deviceName = appConfig.getUserInfo().getDeviceName();
		deviceNum = appConfig.getUserInfo().getDeviceNum();

		intent = getIntent();
		// The launching intent must carry a CertInfo under the key certInfo; certSn and subject
		// from it are later sent with the revoke request.
		certInfo = (CertInfo) intent.getSerializableExtra("certInfo");
		applyType = certInfo.getApplyType();
		certType = certInfo.getCertType();
		certSn = certInfo.getCertSN();
		subject = certInfo.getCertCN();

		// 添加原因
		reasonList.add(app.REVOKE_TYPE_0_CN);
		reasonList.add(app.REVOKE_TYPE_1_CN);
		reasonList.add(app.REVOKE_TYPE_2_CN);
		reasonList.add(app.REVOKE_TYPE_3_CN);
		reasonList.add(app.REVOKE_TYPE_4_CN);
		reasonList.add(app.REVOKE_TYPE_5_CN);
		reasonList.add(app.REVOKE_TYPE_8_CN);

		// The servlet names become full URLs by prefixing app.caPath, so requests depend on
		// initData having run, and a second run would prefix them again.
		GetVerificationCodePath = app.caPath + GetVerificationCodePath;
		certCancelPath = app.caPath + certCancelPath;
		verifyVerificationCodePath = app.caPath + verifyVerificationCodePath;

		// Worker threads talk to the UI through message codes. 0 shows the dialog with err, so
		// err must be set before sending it. 2 shows the success dialog, whose confirm button
		// sends 1, which runs the success path.
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The checks are separate ifs, but a message has one what value, so at most one
				// branch runs.
				if (msg.what == 0) {
					new MessageBox().ShowDialog(context, "提示", err);
				}

				if (msg.what == 2) {
					alertTip();
				}

				if (msg.what == 1) {// 注销成功
					// Posting defers the success work to a later pass of the same message loop,
					// after this message is handled.
					myHandler.post(new Runnable() {

						@Override
						public void run() {
							// 保存用户信息
							SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("deviceNum", deviceNum);
							editor.putString("userName", userName);
							editor.putString("phoneNum", phoneNum);
							editor.putString("idCard", idCard);
							editor.commit();
							showToast("证书注销成功");
							Intent intent = new Intent();
							Bundle mbundle = new Bundle();
							mbundle.putInt("fragNum", 1);
							intent.putExtras(mbundle);

							intent.setClass(context, MainActivity.class);
							startActivity(intent);
							// finish() removes this screen, so Back from MainActivity does not
							// return to a revoked certificate.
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
		// The layout must be set before any findViewById call below, or the lookups find nothing.
		setContentView(R.layout.activity_revokelosecert);

		apply_type = findViewById(R.id.apply_type);
		apply_tip = findViewById(R.id.apply_tip);
		et_idcardnum = findViewById(R.id.et_idcardnum);
		// Only the display is uppercased; getText still returns the characters as typed.
		et_idcardnum.setTransformationMethod(new AllCapTransformationMethod());
		et_phonechecknum = findViewById(R.id.et_phonechecknum);

		btn_revoke = findViewById(R.id.btn_revoke);
		btn_getverify = findViewById(R.id.btn_getverify);

		revokeDes = findViewById(R.id.revoke_des);
		revokeReason = findViewById(R.id.revoke_reason);
		// 吊销
		apply_type.setText(app.CERTREVOKE_CN);
		apply_tip.setText("请输入身份证号核验身份");

		// 获取验证码倒计时
		time = new TimeCount(60000, 1000);

		// 获取验证码
		btn_getverify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getVerifyCode();
			}
		});

		// 证书挂失(注销)
		btn_revoke.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				revokeCert();
			}
		});

		// 将可选内容与ArrayAdapter连接起来
		arr_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, reasonList);

		// 设置下拉列表的风格
		arr_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 将adapter 添加到spinner中
		revokeReason.setAdapter(arr_adapter);

		// 添加事件Spinner事件监听
		revokeReason
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
              // Matches the chosen display text against each *_CN constant and stores the paired
              // code; for example, picking the last entry, REVOKE_TYPE_8_CN, sets REVOKE_TYPE_8.
              // With no match, the previous value stays.
              if (reasonList.get(position).equals(app.REVOKE_TYPE_0_CN)) {
							cancelReason = app.REVOKE_TYPE_0;
						} else if (reasonList.get(position).equals(
								app.REVOKE_TYPE_1_CN)) {
							cancelReason = app.REVOKE_TYPE_1;
						} else if (reasonList.get(position).equals(
								app.REVOKE_TYPE_2_CN)) {
							cancelReason = app.REVOKE_TYPE_2;
						} else if (reasonList.get(position).equals(
								app.REVOKE_TYPE_3_CN)) {
							cancelReason = app.REVOKE_TYPE_3;
						} else if (reasonList.get(position).equals(
								app.REVOKE_TYPE_4_CN)) {
							cancelReason = app.REVOKE_TYPE_4;
						} else if (reasonList.get(position).equals(
								app.REVOKE_TYPE_5_CN)) {
							cancelReason = app.REVOKE_TYPE_5;
						} else if (reasonList.get(position).equals(
								app.REVOKE_TYPE_8_CN)) {
							cancelReason = app.REVOKE_TYPE_8;
						}
						parent.setVisibility(View.VISIBLE);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

	}

	/**
	 * 获取验证码
	 */
	public void getVerifyCode() {
		// Trimming means stray spaces around the number do not fail the comparison below.
		newIdcardNum = et_idcardnum.getText().toString().trim();
		// 判断输入框中的身份证号存不存在
		if (CommonUtil.isEmpty(newIdcardNum)) {
			this.showToast("请填入正确的身份证号");
			return;
		}
		
		// The typed number must equal the stored ID card number; the case of the check letter is
		// ignored, as the field shows it in capitals.
		if (!newIdcardNum.equalsIgnoreCase(idCard)) {
			this.showToast("身份证号与之前的不匹配");
			return;
		}

		// 有无网络
		if (!app.hasNet) {
			app.showNetTip();
			return;
		}

		// The countdown starts before the request is sent, so the button stays locked for 60
		// seconds even if the request fails.
		time.start();
		// 获取验证码
		new DlgWait().showWait(context, "正在获取验证码...", new DlgWait.WaitDo() {

			@Override
			public void waitDo() {
				try {
					// getCheckNum reports HTTP, IO and JSON errors itself; this catch only sees
					// other exceptions, such as a runtime failure.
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
	 * 获取验证码请求方法
	 */
	public void getCheckNum() {
		try {
			// Only phone and device data are sent; the code goes to the phone number stored in the
			// user info, not one typed here.
			Map<String, String> map = new HashMap<String, String>();
			map.put("phoneNum", this.phoneNum);// 手机号
			map.put("deviceName", this.deviceName);// 设备名称
			map.put("deviceOsVersion", this.deviceOsVersion);// 手机操作系统
			map.put("deviceNum", this.deviceNum);// 设备编号

			String responseData = new HttpUtil().post(
					this.GetVerificationCodePath, map);
			if (responseData != null && !"".equals(responseData)) {
				JSONObject jsonObject = new JSONObject(responseData);
				// A flag of "0" means success; any other value shows the server's message field. A
				// missing flag raises JSONException and ends in the parse-failure toast.
				String isSuccess = jsonObject.getString("flag");
				if (isSuccess.equals("0")) {
					showToast("验证码已发送");
					Log.i(tag, "获取验证码成功");
				} else {
					err = new JSONObject(responseData).getString("message");
					Log.i(tag, err);
					myHandler.sendEmptyMessage(0);
				}
			} else {
				err = "获取验证码失败";
				Log.i(tag, err);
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
	 * 注销证书
	 * 
	 */
	public void revokeCert() {
		// 弹出提示对话框
		alert = new Dialog(this);
		View view = LayoutInflater.from(this).inflate(R.layout.frame_revoke,
				null);
		alert.setContentView(view);
		alert.setCanceledOnTouchOutside(true);
		view.findViewById(R.id.line_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
					}
				});
		view.findViewById(R.id.line_ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 获取验证码
						verifyCode = et_phonechecknum.getText().toString()
								.trim();
						// 证书注销原因描述
						cancelDes = revokeDes.getText().toString().trim();

						// Only the code is required; an empty description is still sent as
						// cancelDes.
						if (CommonUtil.isEmpty(verifyCode)) {
							showToast("验证码不能为空");
							return;
						}
						// 二次验证身份
						new DlgWait().showWait(context, "正在注销证书...",
								new DlgWait.WaitDo() {

									@Override
									public void waitDo() {
										try {
											// 重新核验身份，再进行操作
											identityVerified = reCheckIdentify();
											if (identityVerified == false) {
												return;
											}
											revokeReq();
										} catch (Exception e) {
											Log.i(tag, "证书注销失败");
											err = "证书注销失败";
											myHandler.sendEmptyMessage(0);
										}
									}
								});

					}
				});

		Window window = alert.getWindow();
		// 背景透明
		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams wl = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// 设置y坐标
		wl.y = -20;
		window.setAttributes(wl);
		alert.show();
	}

	/**
	 * 重新验证身份证号和验证码
	 */
	public boolean reCheckIdentify() {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("phoneNum", this.phoneNum);
			map.put("deviceName", this.deviceName);
			map.put("deviceOsVersion", this.deviceOsVersion);
			map.put("phoneNum", phoneNum);
			map.put("verificationCodeInput", verifyCode);

			String responseData = new HttpUtil().post(
					this.verifyVerificationCodePath, map);
			if (responseData != null && !"".equals(responseData)) {
				JSONObject jsonObject = new JSONObject(responseData);
				String isSuccess = jsonObject.getString("flag");
				// Returns true only for flag "0"; every other response path returns false after
				// queuing the error dialog.
				if (isSuccess.equals("0")) {
					Log.i(tag, "身份核验成功");
					return true;
				} else {
					err = new JSONObject(responseData).getString("message");
					Log.i(tag, err);
					myHandler.sendEmptyMessage(0);
					return false;
				}
			} else {
				err = "身份核验失败";
				Log.i(tag, err);
				myHandler.sendEmptyMessage(0);
				return false;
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
		// Reached only after one of the caught exceptions, which were reported by toast.
		return false;
	}

	/**
	 * 注销证书请求
	 */
	public void revokeReq() {
		try {
			Map<String, String> map = new HashMap<String, String>();
			// The certificate is identified by serial number and subject; the reason and
			// description come from the confirmation dialog.
			map.put("certSn", this.certSn);// 证书序列号
			map.put("cancelReason", cancelReason);// 注销原因
			map.put("cancelDes", cancelDes);// 注销描述
			map.put("deviceNum", this.deviceNum);// 设备编号
			map.put("certSubject", this.subject);// 证书CN
			String responseData = new HttpUtil().post(this.certCancelPath, map);
			if (responseData != null && !"".equals(responseData)) {
				JSONObject jsonObject = new JSONObject(responseData);
				String isSuccess = jsonObject.getString("flag");
				if (isSuccess.equals("0")) {
					Log.i(tag, "证书注销成功");
					// 弹出提示框
					myHandler.sendEmptyMessage(2);

				} else {
					err = new JSONObject(responseData).getString("message");
					Log.i(tag, err);
					myHandler.sendEmptyMessage(0);
				}
			} else {
				err = "证书注销失败";
				Log.i(tag, err);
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
	 * 弹出提示框
	 */
	public void alertTip() {
		// This replaces the confirmation dialog held in alert. Because setCancelable is false,
		// only btn_sure closes it, and then the success path runs.
		alert = new Dialog(this);
		// With cancel disabled, Back and outside touches cannot close it, so the success path
		// always goes through btn_sure.
		alert.setCancelable(false);
		View view = LayoutInflater.from(this).inflate(
				R.layout.frame_revokesuccess, null);
		alert.setContentView(view);
		Button okButton = view.findViewById(R.id.btn_sure);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alert.dismiss();
				// Code 1 runs the save-and-navigate step in handleMessage after the dialog is
				// gone.
				myHandler.sendEmptyMessage(1);
			}
		});
		Window window = alert.getWindow();
		// 背景透明
		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams wl = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// 设置y坐标
		wl.y = -20;
		window.setAttributes(wl);
		alert.show();
	}

	/**
	 * Countdown bound to btn_getverify: each tick shows the seconds left and keeps it disabled,
	 * and the finish restores the label and clicks.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			btn_getverify.setText("获取验证码");
			// Re-enables requests only once the full 60 seconds have passed.
			btn_getverify.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Clickability is reset on every tick, not just once, while the countdown runs.
			btn_getverify.setClickable(false);
			// Integer division truncates, so 59999 ms left shows 59 seconds.
			btn_getverify.setText("获取验证码(" + millisUntilFinished / 1000 + "秒)");
		}
	}

	/**
	 * 返回事件
	 * 
	 */
	public void back(View v) {
		// Closes the screen without revoking; it takes a View so a layout click handler can call
		// it, and onKeyDown passes null.
		finish();
	}

	/**
	 * 返回按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key is consumed here and routed to back(), so returning true skips the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
			return true;
		}
		// All other keys get the normal activity handling.
		return super.onKeyDown(keyCode, event);
	}
}
