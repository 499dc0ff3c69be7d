package com.dalretro.miyaobao.Activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import cn.com.talvevo.mctk.common.util.CommonUtil;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.DlgWait.WaitDo;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.AllCapTransformationMethod;
import com.zmxy.ZMCertification;
import com.zmxy.ZMCertificationListener;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证 Activity
 *
 */
public class AuthIdentityActivity extends BaseActivity implements ZMCertificationListener {

	private String									tag						= "AuthIdentityActivity";
	private String									authIdentifyPath		= "getIsMobileApply";							// 实名认证
	/**
	 * Sent as the result parameter by upResult. It becomes "true" only after queryZmrzResult
	 * confirms a pass or the SDK reports one.
	 */
	private String									queryResult				= "false";										// 人脸识别结果：true/false
	/**
	 * Business number returned by zmxyInit and persisted to authInfo. It is required to start the
	 * SDK and to query the result later.
	 */
	private String									bizNo					= "";
	private String									errorMessage			= "";
	private ZMCertification							zmCertification;															//人脸识别
	private String									merchantId				= "YOUR_MERCHANT_ID";							// 人脸识别商户号

	private String									zmrzInitPath			= "getZmxyInitialize";							// 芝麻信用人脸识别接口初始化
	private String									queryZmrzResultPath		= "getZmxyResult";								// 芝麻信用人脸识别结果查询
	private String									upFaceResultPath		= "getZmxyFaceResultInfo";						// 同步人脸识别结果

	Button											btn_authIdentity;
	EditText										et_name;
	EditText										et_idcardnum;

	String											userName;
	String											idCard;
	String											phoneNum;
	String											deviceNum;
	String											useFaceVerify;
	String											isTurn;

	String											deviceName;
	String											deviceOsVersion;
	private String									faceType;																	// 人脸识别类型，"0" 时进行活体检测
	/**
	 * Error text written by worker threads before they send message 0. The handler shows whatever
	 * value is current when it runs.
	 */
	private String									err;

	LinearLayout									name_layout;

	/**
	 * Created inside initData without an explicit Looper, so it dispatches on the thread that
	 * calls initData.
	 */
	private Handler									myHandler;
	Intent											intent;
	/**
	 * Verification page URL returned by zmxyInit. Only the external-app path uses it.
	 */
	private String									url;

	/**
	 * Prefixes every endpoint with app.caPath. Because of this, each path field holds a full
	 * address only after initData has run.
	 */
	@Override
	protected void initData() {
		super.initData();
		authIdentifyPath = app.caPath + authIdentifyPath;
		zmrzInitPath = app.caPath + zmrzInitPath;
		queryZmrzResultPath = app.caPath + queryZmrzResultPath;
		upFaceResultPath = app.caPath + upFaceResultPath;

		intent = getIntent();
		if (intent != null) {
			// With ACTION_VIEW the data comes from the authInfo preferences that zmxyInit saved,
			// not from intent extras. Note that the ID number is stored there under the lowercase
			// key "idcard".
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				SharedPreferences shared = getSharedPreferences("authInfo", MODE_PRIVATE);
				phoneNum = shared.getString("phoneNum", "");
				userName = shared.getString("userName", "");
				idCard = shared.getString("idcard", "");
				useFaceVerify = shared.getString("useFaceVerify", "");
				isTurn = shared.getString("isTurn", "");
				bizNo = shared.getString("bizNo", "");
				// The network calls must stay off the main thread. A confirmed pass uploads the
				// result and ends in message 1, while anything else shows the retry dialog.
				new Thread(new Runnable() {
					public void run() {
						if (queryZmrzResult()) {
							upResult();
						} else { // 弹出提示框，请重新进行实名认证
							myHandler.sendEmptyMessage(3);
						}
					}
				}).start();
			} else {
				// Only this branch reads the phone number from the launching intent. In both
				// branches the other user fields stay empty until the user types them or they are
				// restored.
				phoneNum = intent.getStringExtra("phoneNum");
			}
		}
		// Device details come from the "SP" preferences. A missing key yields an empty string, not
		// null.
		SharedPreferences shared = getSharedPreferences("SP", MODE_PRIVATE);
		deviceName = shared.getString("deviceName", "");
		deviceOsVersion = shared.getString("deviceOsVersion", "");
		deviceNum = shared.getString("deviceNum", "");

		myHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				// Message 0 shows the current err text in a dialog.
				if (msg.what == 0) {
					new MessageBox().ShowDialog(context, "提示", err);
				}
				// Message 1 marks success. It copies the user fields into "SP", refreshes the
				// app's user info, opens MainActivity with fragNum 1 and finishes this screen.
				if (msg.what == 1) {
					myHandler.post(new Runnable() {
						public void run() {

							SharedPreferences shared = getSharedPreferences("SP", MODE_PRIVATE);
							Editor editor = shared.edit();
							editor.putString("userName", userName);
							editor.putString("phoneNum", phoneNum);
							editor.putString("idCard", idCard);
							editor.putString("isTurn", isTurn);
							editor.commit();
							app.initUserInfo();

							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putInt("fragNum", 1);
							intent.putExtras(bundle);
							intent.setClass(context, MainActivity.class);
							startActivity(intent);

							finish();
						}
					});
				}
				// Message 2 hands the user fields to LivenessDetectActivity. This screen is not
				// finished.
				if (msg.what == 2) {
					myHandler.post(new Runnable() {
						public void run() {
							Intent intent = new Intent();
							intent.putExtra("userName", userName);
							intent.putExtra("phoneNum", phoneNum);
							intent.putExtra("idCard", idCard);
							intent.putExtra("isTurn", isTurn);
							intent.setClass(context, LivenessDetectActivity.class);
							startActivity(intent);
						}
					});
				}
				// Message 3 offers the retry dialog built by alertTip.
				if (msg.what == 3) {
					myHandler.post(new Runnable() {
						public void run() {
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
		setContentView(R.layout.activity_authidentity);

		name_layout = this.findViewById(R.id.name_layout);
		LayoutParams layoutParams = (LayoutParams) name_layout.getLayoutParams();
		// Places the form just above mid-screen. For example, a screen 1920 px high at density 3
		// gives 960 - 150 = 810 px of top margin. The cast assumes the parent is a RelativeLayout.
		layoutParams.setMargins(0, getResources().getDisplayMetrics().heightPixels / 2 - dip2px(50), 0, 0);

		et_name = this.findViewById(R.id.et_name);
		et_idcardnum = this.findViewById(R.id.et_idcardnum);

		// A transformation method changes only the displayed text, so getText() in authIdentify
		// still returns exactly what was typed.
		et_idcardnum.setTransformationMethod(new AllCapTransformationMethod());

		btn_authIdentity = this.findViewById(R.id.btn_authidentity);
		btn_authIdentity.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				authIdentify();
			}
		});
	}

	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel. For example, 50 dp at density 2.0
	 * gives 100.5, which becomes 100.
	 */
	public int dip2px(int dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5);
	}

	/**
	 * 校验输入并进行实名认证
	 */
	public void authIdentify() {
		userName = et_name.getText().toString().trim();
		idCard = et_idcardnum.getText().toString().trim();

		if (CommonUtil.isEmpty(userName)) {
			showToast("姓名不能为空");
			return;
		}
		if (CommonUtil.isEmpty(idCard)) {
			showToast("请填入正确的身份证号");
			return;
		}
		if (!app.hasNet) {
			app.showNetTip();
			return;
		}

		// Empty name or ID, or no network, stops here with a toast or tip. Otherwise the server
		// call runs inside the wait dialog.
		new DlgWait().showWait(context, "正在实名认证...", new WaitDo() {
			public void waitDo() {
				try {
					checkIdentify(userName, idCard);
					// Both flags are set by checkIdentify from the server reply. If isFace is "1",
					// message 1 has already been sent and nothing more happens here.
					if ("0".equals(useFaceVerify)) {
						if ("0".equals(faceType)) {
							myHandler.sendEmptyMessage(2);
						} else {
							zhimaCertificate();
						}
					}

				} catch (Exception e) {
					// checkIdentify catches its own HTTP, IO and JSON errors, so this block sees
					// only unchecked exceptions.
					Log.i(tag, "实名认证失败");
					err = "实名认证失败";
					myHandler.sendEmptyMessage(0);
				}

			}
		});

	}

	/**
	 * A flag of "0" means success. The method then records isTurn and isFace; when isFace is "1"
	 * it sends message 1, and otherwise it keeps faceType for the caller. Any other flag reports
	 * the server's message field through message 0.
	 */
	public void checkIdentify(String name, String idcard) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("userName", name);
			params.put("cardNum", idcard);
			params.put("phoneNum", phoneNum);
			params.put("deviceNum", deviceNum);
			String resultStr = new HttpUtil().post(authIdentifyPath, params);
			if (resultStr != null && !"".equals(resultStr)) {
				JSONObject joResult = new JSONObject(resultStr);
				if (joResult.getString("flag").equals("0")) {
					isTurn = joResult.getString("isTurn");
					useFaceVerify = joResult.getString("isFace");
					if ("1".equals(useFaceVerify)) { // 无需二次认证
						myHandler.sendEmptyMessage(1);
					} else {
						faceType = joResult.getString("faceType");
					}
				} else {
					// This re-parses the same response string, so joError holds the same content
					// as joResult.
					JSONObject joError = new JSONObject(resultStr);
					err = joError.getString("message");
					Log.i(tag, err);
					myHandler.sendEmptyMessage(0);
				}
			} else {
				err = "实名认证失败";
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
			Log.e(tag, "JSON解析失败", e);
		}
	}

	/**
	 * 芝麻人脸识别
	 */
	public void zhimaCertificate() {
		// The whole check runs on a new thread because zmxyInit makes a blocking HTTP call.
		new Thread(new Runnable() {
			public void run() {
				// If the external app is installed, the server is initialised with "FACE" and a
				// URL is needed too. Otherwise it is initialised with "FACE_SDK" and only bizNo is
				// needed. In both cases a failure leads to message 3.
				if (hasApplication()) {
					if (zmxyInit("FACE") && !CommonUtil.isEmpty(bizNo) && !CommonUtil.isEmpty(url)) {
						doVerify(url);
					} else { // 弹出提示框，请重新进行实名认证
						myHandler.sendEmptyMessage(3);
					}
				} else {
					if (zmxyInit("FACE_SDK") && !CommonUtil.isEmpty(bizNo)) {
						zmCertification = ZMCertification.getInstance();
						zmCertification.setZMCertificationListener(AuthIdentityActivity.this);
						zmCertification.startCertification(AuthIdentityActivity.this, bizNo, merchantId, null); // 启动人脸识别 SDK
					} else { // 弹出提示框，请重新进行实名认证
						myHandler.sendEmptyMessage(3);
					}
				}
			}
		}).start();
	}

	private boolean hasApplication() {
		PackageManager manager = getPackageManager();
		Intent action = new Intent(Intent.ACTION_VIEW);
		action.setData(Uri.parse("alipays://"));
		List<ResolveInfo> list = manager.queryIntentActivities(action, PackageManager.GET_RESOLVED_FILTER);
		if (list != null && list.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 芝麻实名认证初始化
	 */
	public boolean zmxyInit(String bizCode) {
		// A flag of "0" stores bizNo and url and saves the user fields to authInfo, which initData
		// reads on an ACTION_VIEW launch. Every other outcome returns false with err set or an
		// error toast.
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("name", userName);
			params.put("idCard", idCard);
			params.put("bizCode", bizCode);
			String resultStr = new HttpUtil().post(zmrzInitPath, params);
			if (resultStr != null && !"".equals(resultStr)) {
				JSONObject joResult = new JSONObject(resultStr);
				if (joResult.getString("flag").equals("0")) {
					bizNo = joResult.getString("bizNo");
					url = joResult.getString("url");
					Log.i(tag, "人脸识别初始化成功");

					SharedPreferences shared = getSharedPreferences("authInfo", MODE_PRIVATE);
					Editor editor = shared.edit();
					editor.putString("phoneNum", phoneNum);
					editor.putString("userName", userName);
					editor.putString("idcard", idCard);
					editor.putString("isTurn", isTurn);
					editor.putString("bizNo", bizNo);
					editor.commit();

					return true;
				} else {
					err = "人脸识别初始化失败";
					Log.i(tag, err);
					return false;
				}
			} else {
				err = "人脸识别初始化失败";
				Log.i(tag, err);
			}
		} catch (HttpException e) {
			showToast("网络连接失败");
			Log.e(tag, "网络连接失败", e);
		} catch (IOException e) {
			showToast("网络连接失败");
			Log.e(tag, "网络连接失败", e);
		} catch (JSONException e) {
			showToast("解析失败");
			Log.e(tag, "JSON解析失败", e);
		}
		return false;
	}

	private void doVerify(String url) {
		Intent action = new Intent(Intent.ACTION_VIEW);
		StringBuilder builder = new StringBuilder();
		String entryUrl = URLEncoder.encode(url);
		builder.append("alipays://");
		builder.append("platformapi/startapp?");
		builder.append("appId=20000067&url=");
		builder.append(entryUrl);
		Uri uri = Uri.parse(builder.toString());
		action.setData(uri);
		startActivity(action);
	}

	/**
	 * 芝麻人脸识别结果查询
	 */
	public boolean queryZmrzResult() {
		// Returns true only when flag is "0" and isPass is the string "true". Every other reply,
		// including network and parse errors, returns false.
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("bizNo", bizNo);
			String resultStr = new HttpUtil().post(queryZmrzResultPath, params);
			if (resultStr != null && !"".equals(resultStr)) {
				JSONObject joResult = new JSONObject(resultStr);
				if (joResult.getString("flag").equals("0")) {
					if ("true".equals(joResult.getString("isPass"))) {
						Log.i(tag, "人脸识别成功");
						queryResult = "true";
						return true;
					} else {
						err = "人脸识别失败";
						Log.i(tag, err);
					}
				} else {
					err = "人脸识别失败";
					Log.i(tag, err);
				}
			} else {
				err = "人脸识别失败";
				Log.i(tag, err);
			}
		} catch (HttpException e) {
			showToast("网络连接失败");
			Log.e(tag, "网络连接失败", e);
		} catch (IOException e) {
			showToast("网络连接失败");
			Log.e(tag, "网络连接失败", e);
		} catch (JSONException e) {
			showToast("解析失败");
			Log.e(tag, "JSON解析失败", e);
		}
		return false;
	}

	/**
	 * Kept in a field so the click listeners can dismiss the dialog they belong to.
	 */
	Dialog	alert;

	public void alertTip() {
		alert = new Dialog(this);
		// The dialog cannot be cancelled, so the user must pick one of its two buttons.
		alert.setCancelable(false);

		LayoutInflater inflater = LayoutInflater.from(this);
		@SuppressLint("InflateParams")
		View v = inflater.inflate(R.layout.frame_livenessdetection, null);
		alert.setContentView(v);

		LinearLayout line_ok = v.findViewById(R.id.line_ok);
		LinearLayout line_cancel = v.findViewById(R.id.line_cancel);

		line_ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Retrying runs zhimaCertificate again, which calls zmxyInit again and replaces
				// bizNo and url.
				alert.dismiss();
				zhimaCertificate();
			}
		});

		line_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alert.dismiss();
				// This opens the failure screen but leaves this activity on the back stack.
				startActivity(new Intent(context, AuthIdentityFailedActivity.class));
			}
		});

		Window window = alert.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams params = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Offsets the centred dialog by -20 pixels vertically.
		params.y = -20;
		window.setAttributes(params);
		alert.show();
	}

	/**
	 * This is the SDK's completion callback. Clearing the listener first keeps this activity from
	 * receiving further SDK callbacks. Only a pass moves the flow forward; a cancel or a failure
	 * just shows a toast and stays here.
	 */
	@Override
	public void onFinish(boolean isCanceled, boolean isPassed, int error) {
		zmCertification.setZMCertificationListener(null);
		if (isCanceled) {
			Toast.makeText(this, "已取消人脸识别", Toast.LENGTH_SHORT).show();
		} else if (isPassed) {
			queryResult = "true";
			// upResult does blocking network I/O, so it runs on its own thread.
			new Thread(new Runnable() {
				public void run() {
					upResult();
				}
			}).start();
			Toast.makeText(this, "人脸识别成功", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "人脸识别失败", Toast.LENGTH_SHORT).show();
		}
		Log.w(tag, "isCancled = " + isCanceled + ", isPassed = " + isPassed + ", error = " + error);
	}

	/**
	 * The server's response is ignored. Message 1 is sent whenever the post completes without
	 * throwing, even if queryResult is still "false".
	 */
	public void upResult() { // 把芝麻信用人脸识别结果同步给服务器端
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("name", userName);
			params.put("phoneNum", phoneNum);
			params.put("idCard", idCard);
			params.put("result", queryResult);
			params.put("deviceNum", deviceNum);
			new HttpUtil().post(upFaceResultPath, params);
			myHandler.sendEmptyMessage(1);
		} catch (HttpException e) {
			showToast("网络连接失败");
			Log.e(tag, "网络连接失败", e);
		} catch (IOException e) {
			showToast("网络连接失败");
			Log.e(tag, "网络连接失败", e);
		}
	}

	public void back(View v) {
		finish();
	}

	/**
	 * The hardware back key goes through back() and finishes this activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
