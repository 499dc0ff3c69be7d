/*
 * Captures a face photo through a separate liveness-detection screen, then sends it with the
 * user's identity details to a server for real-name verification. initData reads the name, ID card
 * number, phone and turn flag from the launching intent, and the device number from shared
 * preferences. The capture button launches the detection screen, onActivityResult shows the
 * outcome and stores the photo as Base64, and the authentication button runs checkFace behind a
 * wait dialog. checkFace reports back through myHandler: message 1 saves the identity and opens
 * MainActivity, and message 0 shows a retry dialog.
 */
package com.dalretro.miyaobao.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.talvevo.ida.util.pki.encoders.Base64;

import com.megvii.zhimasdk.MGLivenessDetectActivity;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.ui.DlgWait;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

public class LivenessDetectActivity extends BaseActivity {

	/**
	 * Ties onActivityResult back to the detection launch, so results for any other request code
	 * are ignored.
	 */
	private static final int LIVENESSDETECTION_REQCODE = 20;

	private TextView resultText;
	private TextView failReasonText;
	private ImageView resultImage;
	private Button getFace;
	private Button faceAuth;
	private String tag = LivenessDetectActivity.class.getSimpleName();
	private String faceCheckPath = "faceCheck";

	String phone_num;
	String name;
	String idcardNum;
	private String err;
	/**
	 * Stays null until onActivityResult receives image bytes, and is sent to the server as
	 * picString.
	 */
	String faceImage; // 人脸图片

	String deviceNum;
	String deviceType;
	Intent intent;
	Dialog alert;
	/**
	 * checkFace sets this to "0" when the server rejects the face, and message 1 saves whatever
	 * value it holds at that point.
	 */
	String isturn;

	private Handler myHandler;

	@Override
	protected void initData() {
		super.initData();
		faceCheckPath = app.caPath + faceCheckPath;

		intent = getIntent();
		if (intent != null) {
			phone_num = intent.getStringExtra("phoneNum");
			name = intent.getStringExtra("userName");
			idcardNum = intent.getStringExtra("idCard");
			isturn = intent.getStringExtra("isTurn");
		}

		// Message 1 later writes the user fields into this same "SP" file; missing keys read as
		// empty strings.
		SharedPreferences preferences = getSharedPreferences("SP",
				MODE_PRIVATE);
		// 设备号，类型
		deviceNum = preferences.getString("deviceNum", "");
		deviceType = preferences.getString("deviceType", "");

		// 实例化hander
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							// 对话框
							alertTip();
						}
					});
				}
				if (msg.what == 1) {
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							// commit writes synchronously, so the identity is stored before
							// app.initUserInfo runs.
							SharedPreferences p = getSharedPreferences("SP", MODE_PRIVATE);
							SharedPreferences.Editor e = p.edit();
							e.putString("userName", name);
							e.putString("phoneNum", phone_num);
							e.putString("idCard", idcardNum);
							e.putString("isTurn", isturn);
							e.commit();
							app.initUserInfo();
							showToast("实名认证成功");
							Intent it = new Intent();
							Bundle bu = new Bundle();
							bu.putInt("fragNum", 1);
							it.putExtras(bu);
							it.setClass(context, MainActivity.class);
							startActivity(it);
						}
					});

				}
			}
		};
	}

	@Override
	protected void initView() {
		super.initView();
		setContentView(R.layout.activity_livenessdetection);
		resultText = findViewById(R.id.main_result_text);
		failReasonText = findViewById(R.id.main_result_failReasonText);
		resultImage = findViewById(R.id.main_result_image);
		getFace = findViewById(R.id.main_layout_getface);
		faceAuth = findViewById(R.id.main_layout_faceauth);

		getFace.setOnClickListener(new View.OnClickListener() {
			// 获取人脸图片
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();

				// 传入指定的页面，对应的类需要AndroidManifest.xml中注册
				intent.setClass(context, MGLivenessDetectActivity.class);
				// 传入指定的活体检测动作，不传则使用默认动作
				String[] value = new String[] {
						"detection_type_blink",
						"detection_type_pitch" };
				intent.putExtra("detection_type", value);
				// 显示页面
				startActivityForResult(intent, LIVENESSDETECTION_REQCODE);
			}

		});

		// 人脸认证
		faceAuth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				authFace();
			}
		});
	}

	/**
	 * 通过startActivityForResult对应的onActivityResult获取返回数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful return from the detection request is handled; a cancelled result
		// leaves the screen unchanged.
		if (requestCode == LIVENESSDETECTION_REQCODE
				&& resultCode == RESULT_OK) {

			Bundle resultData = data
					.getBundleExtra("result");

			boolean checkPass = resultData
					.getBoolean("check_pass");

			byte[] imageData = resultData
					.getByteArray("pic_result");

			String nopassReason = resultData
					.getString("check_nopass_reason");
			// Maps reason codes "001" to "008" to messages: no face, several faces, wrong action,
			// damaged image, too dark, too bright, picture attack and timeout. Any other code, or
			// null, leaves failReason empty, and the text is then cleared. For example, "005" is
			// shown as "失败原因：光线过暗".
			String failReason = "";
			if ("001"
					.equals(nopassReason)) {
				failReason = "无人脸";
			} else if ("002"
					.equals(nopassReason)) {
				failReason = "多人脸";
			} else if ("003"
					.equals(nopassReason)) {
				failReason = "动作不符合";
			} else if ("004"
					.equals(nopassReason)) {
				failReason = "图片损毁";
			} else if ("005"
					.equals(nopassReason)) {
				failReason = "光线过暗";
			} else if ("006"
					.equals(nopassReason)) {
				failReason = "光线过亮";
			} else if ("007"
					.equals(nopassReason)) {
				failReason = "受到图片攻击";
			} else if ("008"
					.equals(nopassReason)) {
				failReason = "超时";
			}

			resultText.setVisibility(View.VISIBLE);
			failReasonText.setVisibility(View.VISIBLE);
			// A pass swaps the buttons, hiding capture and showing authentication; on failure the
			// buttons stay as they were, so the user can capture again.
			if (checkPass) {
				resultText.setText("照片采集成功");
				getFace.setEnabled(false);
				getFace.setVisibility(View.INVISIBLE);
				faceAuth.setEnabled(true);
				faceAuth.setVisibility(View.VISIBLE);
			} else {
				resultText.setText("照片采集失败，请重试");
				if (!"".equals(failReason)) {
					failReasonText.setText("失败原因：" + failReason);
				} else {
					failReasonText.setText("");
				}
			}

			// The image is encoded even when the check failed, so faceImage holds the latest
			// returned picture. If no bytes come back, a placeholder is shown and faceImage keeps
			// its earlier value.
			if (imageData != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0,
						imageData.length);
				resultImage.setImageBitmap(bitmap);
				faceImage = new String(Base64.encode(imageData));
			} else {
				resultImage.setImageResource(R.mipmap.test_head_fang);
			}
		}
	}

	/**
	 * 人脸认证
	 */
	public void authFace() {
		// Without a network, only the tip is shown; no wait dialog or request starts.
		if (!app.hasNet) {
			app.showNetTip();
			return;
		}
		// checkFace runs inside the DlgWait callback, and its outcome reaches the UI through
		// myHandler messages.
		new DlgWait().showWait(context, "正在进行人脸识别...", new DlgWait.WaitDo() {
			@Override
			public void waitDo() {
				checkFace();
			}
		});
	}

	/**
	 * 人脸校验
	 */
	public void checkFace() {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("name", name);// 姓名
			params.put("idCard", idcardNum); // 身份证号
			params.put("picString", faceImage);
			params.put("phoneNum", phone_num);
			params.put("deviceNum", deviceNum);
			HttpUtil http = new HttpUtil();
			// A null or empty response is treated as a failure with the generic message.
			String json = http.post(faceCheckPath, params);

			// 解析
			if (json != null && !"".equals(json)) {
				JSONObject jo = new JSONObject(json);
				// A flag of "0" means success; any other flag is a failure whose message goes into
				// err. A missing flag or message key throws JSONException, which is caught below.
				if (jo.getString("flag").equals("0")) {// flag为0时为实名认证成功，否则查看message提示，失败
					Log.i(tag, "人脸识别成功");
					myHandler.sendEmptyMessage(1);
				} else {
					isturn = "0";
					err = jo.getString("message");
					Log.i(tag, err);
					myHandler.sendEmptyMessage(0);
				}
			} else {
				err = "人脸识别失败";
				Log.i(tag, "人脸识别失败");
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

	/*
	 * 人脸校验失败弹窗提示
	 */
	public void alertTip() {
		// 弹窗
		alert = new Dialog(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.frame_livenessdetection,
				null);
		alert.setContentView(view);
		// OK resets the screen for another capture, clearing the reason, hiding authentication and
		// restoring the capture button. Cancel instead opens the failure page and leaves this
		// activity running.
		LinearLayout okBtn = view.findViewById(R.id.line_ok);
		LinearLayout cancelBtn = (LinearLayout) view
				.findViewById(R.id.line_cancel);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
				failReasonText.setText("");
				faceAuth.setEnabled(false);
				faceAuth.setVisibility(View.INVISIBLE);
				getFace.setEnabled(true);
				getFace.setVisibility(View.VISIBLE);
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
				// 去实名认证失败页面
				Intent intent = new Intent(context,
						AuthIdentityFailedActivity.class);
				startActivity(intent);
			}
		});
		Window dialogWindow = alert.getWindow();
		dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		// With center gravity, a y offset of -20 raises the dialog 20 pixels above the middle of
		// the screen.
		lp.y = -20; // 新位置Y坐标
		dialogWindow.setAttributes(lp);
		alert.show();
	}

	/**
	 * 返回按钮
	 * 
	 * @param view
	 */
	public void back(View view) {
		finish();
	}

	/**
	 * 物理返回键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled as back(null), which finishes the activity and consumes the event; other
		// keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
