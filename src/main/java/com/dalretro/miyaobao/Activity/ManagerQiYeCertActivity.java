/*
 * Shows one corporate certificate from app.corporationCertInfoList, picked by the "num" extra,
 * together with its operation log from the server. initData takes the shared list and prefixes the
 * log path with app.caPath. When the index is in range, initView fills the subject and serial
 * fields, the title and validity line, and the log list. The previous and next buttons move certno
 * through the list with wrap-around, and selectCert repeats the same three steps for the new
 * certificate. certoperation passes the current certificate on to ApplyRevokeActivity after
 * network and hold checks.
 */
package com.dalretro.miyaobao.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.CertInfo;
import com.dalretro.miyaobao.data.CertOperate;
import com.dalretro.miyaobao.ui.CertListViewAdapter;
import com.dalretro.miyaobao.ui.DlgWait;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 证书操作记录
 *
 */
public class ManagerQiYeCertActivity extends BaseActivity {
	private final String tag = "ManagerActivity";

	ListView listView;
	Intent intent;
	TextView textView1, textView2;
	Dialog alert;
	CertInfo certInfo = null;
	List<CertInfo> certInfoList = null;
	/**
	 * Stays -1 when no valid index arrived; the buttons still work from there, since the previous
	 * button jumps to the last entry and the next button moves to 0.
	 */
	int certno = -1;// 当前证书位置

	View btn_pre, btn_later;
	CertListViewAdapter certListViewAdapter;
	Bundle bundle ;
	ArrayList<CertOperate> certOperateArrayList = new ArrayList<CertOperate>();
	/**
	 * Relative name until initData prefixes it with app.caPath.
	 */
	String CertOperatePath = "getCertappLogs";

	@Override
	protected void initData() {
		super.initData();
		certInfoList = app.corporationCertInfoList;// 获取全局证书集合
		CertOperatePath = app.caPath + CertOperatePath;

	}

	@Override
	protected void initView() {
		super.initView();
		try {
			setContentView(R.layout.activity_managerqiyecert);
		} catch (Exception e) {
			e.getMessage();
		}
		listView = findViewById(R.id.listView);
		textView1 = findViewById(R.id.tv_cert_1);
		textView2 = findViewById(R.id.tv_cert_2);

		btn_pre = findViewById(R.id.btn_pre);
		btn_later = findViewById(R.id.btn_later);

		// 上一个/下一个证书按钮事件
		btn_pre.setOnClickListener(myListener);// 事件监听
		btn_later.setOnClickListener(myListener);// 事件监听

		intent = getIntent();
		bundle = intent.getExtras();
		int num = -1;
		if (bundle != null) {
			// Bundle.getInt returns 0 when the key is missing, so an extras bundle without "num"
			// selects the first certificate.
			num = bundle.getInt("num");//获取上一页数据
		}
		// An out-of-range index shows nothing and leaves certInfo null, which makes setCertInfo,
		// setCertTitleInfo and certoperation return early.
		if (num >= 0 && num < certInfoList.size()) {
			certInfo = certInfoList.get(num);// 获取选择的证书
			certno = num;// 当前证书位置
			findViewById(R.id.main).setOnTouchListener(
					new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (alert != null) {
								alert.dismiss();
							}
							// Returning false lets the touch go on to other handlers after any
							// open alert is dismissed.
							return false;
						}
					});
			setCertInfo();
			setCertTitleInfo();
			setListViewInfo();
		}
	}

	View.OnClickListener myListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (certInfoList == null || certInfoList.size() == 0) {
				return;
			}

			// Navigation wraps around: with 3 certificates, previous from 0 goes to 2 and next
			// from 2 goes to 0.
			int size = certInfoList.size();
			if (v.getId() == btn_pre.getId()) {
				if (certno - 1 < 0) {
					certno = size - 1;
				} else {
					certno--;
				}
				selectCert();
			} else if (v.getId() == btn_later.getId()) {
				if (certno + 1 == size) {
					certno = 0;
				} else {
					certno++;
				}
				selectCert();
			}
		}
	};

	/**
	 * 获取证书操作日志
	 */
	void getOperateData() {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("certSn", certInfo.getCertSN());
			String rdata = new HttpUtil().post(CertOperatePath, params);
			// An empty or null reply leaves the log list empty; network and JSON errors are only
			// logged, with the same result.
			if (rdata == null || "".equals(rdata)) {
				return;
			}

			// The reply is a JSON array of objects with the keys operationName, optName,
			// systemFlag and optDate; getString throws JSONException when one is missing, and
			// parsing stops at that record.
			JSONArray jsonArray = new JSONArray(rdata);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = (JSONObject) jsonArray.get(i);
				CertOperate certOper = new CertOperate();
				certOper.setBusiness(json.getString("operationName"));
				certOper.setOperator(json.getString("optName"));
				certOper.setSys(json.getString("systemFlag"));
				certOper.setTime(json.getString("optDate"));
				this.certOperateArrayList.add(certOper);
			}
		} catch (HttpException e1) {
			Log.e(tag, "网络连接失败", e1);
		} catch (IOException e1) {
			Log.e(tag, "网络连接失败", e1);
		}catch (JSONException e) {
			Log.e(tag, "json解析失败", e);
		}
	}

	public void back(View view) {
		this.finish();
	}

	/**
	 * 根据选择的证书设置证书标题信息
	 *
	 */
	public void setCertTitleInfo() {
		if (certInfo == null) {
			return;
		}
		// The subject is split on commas and the text after "CN=" is kept from the last part that
		// contains it, so "CN=Foo,O=Bar" shows "Foo".
		String[] tempList = certInfo.getCertCN().split(",");
		String certsub = "";
		for (int i = 0; i < tempList.length; i++) {
			if (tempList[i].contains("CN=")) {
				certsub = tempList[i].replace("CN=", "");
			}

		}
		textView1.setText(certsub);
		// 证书有效期
		String time = certInfo.getNotBefore().replace("-", "");
		// After the dashes are removed, the first eight characters are read as yyyyMMdd and
		// written as yyyy/MM/dd. A date with fewer than eight characters left throws
		// StringIndexOutOfBoundsException.
		String time1 = time.substring(0, 4) + "/" + time.substring(4, 6) + "/" + time.substring(6, 8);
		String time2 = certInfo.getNotAfter().replace("-", "");
		String time3 = time2.substring(0, 4) + "/" + time2.substring(4, 6) + "/" + time2.substring(6, 8);
		time = time1 + "至" + time3;
		textView2.setText(time);
	}

	/**
	 * 根据选择的证书设置证书详细信息
	 */
	public void setCertInfo() {
		if (certInfo == null) {
			return;
		}
		((TextView) findViewById(R.id.tv_certsub)).setText(certInfo
				.getCertCN());

		((TextView) findViewById(R.id.tv_certno)).setText(certInfo
				.getCertSN());

	}
	/**
	 * 设置证书列表信息
	 */
	public void setListViewInfo() {
		// A fresh list is made for each certificate so records of the previously shown certificate
		// are not kept; the adapter is built on this same list object.
		certOperateArrayList = new ArrayList<CertOperate>();
		new DlgWait().showWait(this, "正在加载数据", new DlgWait.WaitDo() {
			@Override
			public void waitDo() {
				getOperateData();
			}
		});
		certListViewAdapter = new CertListViewAdapter(this, certOperateArrayList);
		listView.setAdapter(certListViewAdapter);
	}

	private void selectCert() {
		certInfo = certInfoList.get(certno);
		setCertInfo();
		setCertTitleInfo();
		setListViewInfo();
	}

	public void certoperation(View v) {
		if (certInfo == null) {
			return;
		}
		if (!app.hasNet) {
			app.showNetTip();
			return;
		}

		//判断证书是否被冻结
		if(!app.checkCertBeInHold(this, certInfo.getCertSN())){
			Toast.makeText(this, "该证书已被冻结，不能进行变更操作", Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent();
		intent.setClass(this,ApplyRevokeActivity.class);

		Bundle bundle = new Bundle();

		// The apply type is written onto the shared CertInfo object before it is serialized into
		// the extras.
		certInfo.setApplyType(app.OPTTYPE_OTHER_REVOKE);
		bundle.putSerializable("certInfo", certInfo);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and simply finishes this screen.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			back(null);
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
}
