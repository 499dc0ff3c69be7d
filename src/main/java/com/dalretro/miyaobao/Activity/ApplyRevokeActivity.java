/*
 * Lets the user choose a revocation reason for the certificate passed in the launching Intent,
 * confirm it, and send a revocation request to the CA server. initData builds the reason rows and
 * the request URL, initView binds them to the list, and revokeCert opens a confirmation dialog
 * whose OK button runs revokeReq under a wait dialog. revokeReq posts the form, removes the
 * certificate locally on a "0" flag, and reports back through myHandler. Message 0 shows err in a
 * message box, and message 1 opens the success dialog, which returns to MainActivity.
 */
package com.dalretro.miyaobao.Activity;

import android.app.Dialog;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.CertInfo;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.MessageBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申请证书注销
 */
public class ApplyRevokeActivity extends BaseActivity {

	ListView revoke_reason;
	EditText revoke_des;
	Button btn_revokeapply;
	List<String> keylist;
	List<String> valuelist;
	SimpleAdapter adapter;
	/**
	 * These values become the form fields of the revocation POST; cancelReason holds a key from
	 * keylist, not its display label.
	 */
	String cancelReason,cancelDes,applyType,certType,certSn,subject,deviceNum;
	CertInfo certInfo;
	Intent intent;
	Dialog alert;
	private String tag = "ApplyRevokeActivity";
	private List<HashMap<String, Object>> reasonList = new ArrayList<HashMap<String, Object>>();
	/**
	 * initData prefixes this with app.caPath, so initData must run only once or the prefix would
	 * be repeated.
	 */
	private String certCancelPath = "certCancel";
	/**
	 * Written by the request code before sending message 0, and read by the handler when it shows
	 * the error.
	 */
	private String err;
	private Handler myHandler;
	
	@Override
	protected void initData() {
		super.initData();
		deviceNum = app.getUserInfo().getDeviceNum();
		intent = this.getIntent();
		// The caller must supply a CertInfo under "certInfo"; the next lines dereference it
		// without a null check.
		certInfo = (CertInfo) intent.getSerializableExtra("certInfo");
		applyType = certInfo.getApplyType();
		certType = certInfo.getCertType();
		certSn = certInfo.getCertSN();
		subject = certInfo.getCertCN();
		// keylist and valuelist are parallel: index i of each describes the same reason, e.g.
		// index 6 pairs REVOKE_TYPE_8 with REVOKE_TYPE_8_CN.
		keylist = new ArrayList<String>() {
			{
				add(app.REVOKE_TYPE_0);
				add(app.REVOKE_TYPE_1);
				add(app.REVOKE_TYPE_2);
				add(app.REVOKE_TYPE_3);
				add(app.REVOKE_TYPE_4);
				add(app.REVOKE_TYPE_5);
				add(app.REVOKE_TYPE_8);
			}
		};

		valuelist = new ArrayList<String>() {
			{
				add(app.REVOKE_TYPE_0_CN);
				add(app.REVOKE_TYPE_1_CN);
				add(app.REVOKE_TYPE_2_CN);
				add(app.REVOKE_TYPE_3_CN);
				add(app.REVOKE_TYPE_4_CN);
				add(app.REVOKE_TYPE_5_CN);
				add(app.REVOKE_TYPE_8_CN);
			}
		};

		// Each row keeps only the label, so the row position is the sole link back to keylist. Row
		// 0 is preselected, so cancelReason starts as REVOKE_TYPE_0.
		for (int i = 0; i < keylist.size(); i ++) {
			HashMap<String, Object> hashMap = new HashMap<String,Object>();
			hashMap.put("reason", valuelist.get(i));
			if (i == 0) {
				hashMap.put("image", R.mipmap.select);
				cancelReason = keylist.get(0);
			}
			reasonList.add(hashMap);
		}

		certCancelPath = app.caPath + certCancelPath;

		// what 0 shows err and what 1 shows the success dialog, both from this handler's thread.
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					new MessageBox().ShowDialog(context, "提示", err);
				}
				if (msg.what == 1) {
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
		setContentView(R.layout.activity_revokereason);
		revoke_reason = findViewById(R.id.revoke_reason);
		revoke_des = findViewById(R.id.revoke_des2);
		btn_revokeapply = findViewById(R.id.btn_revokeapply);
		// Maps each row's "reason" to the text view and "image" to the check mark; this reads
		// reasonList, so initData must have filled it first.
		adapter=new SimpleAdapter(this, reasonList, R.layout.view_revoke,
				new String[] {"reason", "image"},
				new int[] {R.id.TextView_adapter, R.id.imageView_adapter});
		//配置适配器
		revoke_reason.setAdapter(adapter);
		//给ListView设置监听事件
		revoke_reason.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			//parent表示ListView对象,view表示当前点击的条目对象,position:表示点击条目位置
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Clears every check mark so that only one reason appears selected at a time.
				for (int i = 0; i < reasonList.size(); i ++) {
					reasonList.get(i).put("image", "");
				}
				// Rows were built in valuelist order, so the labels match and tapping position 2
				// sets cancelReason to keylist.get(2).
				if (reasonList.get(position).get("reason").equals(valuelist.get(position))) {
					cancelReason = keylist.get(position);
					reasonList.get(position).put("image",
							R.mipmap.select);
				}

				// A new adapter is set over the updated maps so that the list redraws with the
				// moved check mark.
				adapter = new SimpleAdapter(ApplyRevokeActivity.this, reasonList, R.layout.view_revoke,
						new String[] {"reason", "image"},
						new int[] {R.id.TextView_adapter, R.id.imageView_adapter});
				revoke_reason.setAdapter(adapter);
				parent.setVisibility(View.VISIBLE);
			}
		});

		btn_revokeapply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				revokeCert();
			}
		});
	}

	public void revokeCert() {
		cancelDes = revoke_des.getText().toString().trim();
		if ("".equals(cancelReason)) {
			showToast("请选择注销原因");
			return;
		}
		// The reason is checked before the network, so an empty reason gives a toast even when
		// offline.
		if (!app.hasNet) {
			app.showNetTip();
			return;
		}
		alert = new Dialog(this);
		View view = LayoutInflater.from(this).inflate(R.layout.frame_revoke, null);
		alert.setContentView(view);
		alert.setCanceledOnTouchOutside(true);
		View line_cancel = view.findViewById(R.id.line_cancel);
		line_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alert.dismiss();
			}
		});
		View line_ok = view.findViewById(R.id.line_ok);
		// OK runs the request inside DlgWait. Any exception escaping revokeReq becomes the generic
		// failure message via message 0.
		line_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DlgWait().showWait(context, "正在注销证书...", new DlgWait.WaitDo() {
					@Override
					public void waitDo() {
						try {
							revokeReq();
						} catch (Exception ee) {
							Log.i(tag, "证书注销失败");
							err = "证书注销失败";
							myHandler.sendEmptyMessage(0);
						}
					}
				});
			}
		});
		Window window = alert.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Shifts the centred dialog slightly upward.
		lp.y = -20;
		window.setAttributes(lp);
		alert.show();
	}

	public void revokeReq() {
		try {
			// The keys here are the server's form field names for the certCancel endpoint.
			Map<String, String> postParamMaps = new HashMap<String, String>();
			postParamMaps.put("certSn", certSn);
			postParamMaps.put("cancelReason", cancelReason);
			postParamMaps.put("cancelDes", cancelDes);
			postParamMaps.put("deviceNum", deviceNum);
			postParamMaps.put("certSubject", subject);
			String result = new HttpUtil().post(certCancelPath, postParamMaps);
			// A null or empty response is treated as a failure, with no JSON parsing attempted.
			if (result != null && !"".equals(result)) {
				JSONObject json = new JSONObject(result);
				String flag = json.getString("flag");
				// A flag of "0" means success. The certificate is then removed from the key store
				// and the database, and the app's certificate state is reloaded before the success
				// dialog is requested.
				if (flag.equals("0")) {
					Log.i(tag, "证书注销成功");
					app.deleteCert(certSn);
					app.deleteDBCertInfo(certSn);
					app.refreshCert();
					app.initCert();
					myHandler.sendEmptyMessage(1);
				} else {
					// On any other flag the server's "message" text becomes the error shown to the
					// user.
					err = json.getString("message");
					Log.i(tag, "证书注销失败");
					myHandler.sendEmptyMessage(0);
				}
			} else {
				err = "证书注销失败";
				Log.i(tag, "证书注销失败");
				myHandler.sendEmptyMessage(0);
			}
		} catch (HttpException e) {
			showToast("网络连接失败");
			Log.e(tag, "网络连接失败", e);
		}catch (IOException e) {
			showToast("网络连接失败");
			Log.e(tag, "网络连接失败", e);
		} catch (JSONException e) {
			showToast("解析失败");
			Log.e(tag, "json解析失败", e);
		}
	}

	/**
	 * 注销成功后的提示框
	 */
	public void alertTip(){
		// Not cancelable, so the user must press the button, which leaves this screen for the main
		// page.
		alert=new Dialog(this);
		alert.setCancelable(false);
		View view=LayoutInflater.from(this).inflate(R.layout.frame_revokesuccess, null);
		alert.setContentView(view);
		Button btn_sure = view.findViewById(R.id.btn_sure);
		btn_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击确定之后进入到主页
				alert.dismiss();
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// MainActivity receives fragNum 1; this activity finishes so that Back does not
				// return to the revoked certificate.
				bundle.putInt("fragNum", 1);
				intent.putExtras(bundle);
				intent.setClass(context, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		Window window = alert.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		lp.y=-20;
		window.setAttributes(lp);
		alert.show();
	}

	public void back(View v) {
		this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key is consumed and simply finishes the activity; other keys keep their default
		// handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
