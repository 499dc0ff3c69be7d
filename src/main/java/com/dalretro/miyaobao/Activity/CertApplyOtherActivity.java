/*
 * Runs certificate enrollment for a user whose identity is already stored in the application
 * config. After checking the PIN entered twice, a wait dialog runs a fixed chain: fetch the
 * subject, user id and algorithm from the CA, build a P10 request with the PIN, download the
 * certificate material, import it into the key, confirm it with the CA, then record it locally.
 * Each step leaves its results in fields that the next step reads, so the order cannot change.
 * Failures put text in err and send message 0 to myHandler; success sends message 1.
 */
package com.dalretro.miyaobao.Activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.common.util.CommonUtil;

import com.dalretro.miyaobao.AppConfig;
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
 * 其它用户申请证书
 *
 */
public class CertApplyOtherActivity extends BaseActivity {

	private String tag = "CertApplyOtherActivity";

	EditText et_auth_pwd;//PIN码
	EditText et_auth_repwd;//确认PIN码
	Button btn_certapply;
	TextView certapply_tip;

	String subject = "";//证书主题
	String userId = "";//用户编号
	String certAlg = "";
	String phoneNum;
	String userName;
	String idCard;
	String deviceNum;
	String deviceName;
	String deviceOsVersion;


	String authPwd;
	String authRepwd;
	String p10_req;
	String certSn;
	String p7b;//证书链
	String doubleP7b;
	String doubleEncryptedPrivateKey;
	String doubleEncryptedSessionKey;
	String sessionKeyAlg;


	/**
	 * Holds the boolean returned by importCertWithP7b; getSubject, getCert and checkCert each
	 * declare a local String flag that hides this field.
	 */
	boolean flag = false;

	/**
	 * Set by the worker code just before it sends message 0, so the dialog shows whatever err
	 * holds at that moment.
	 */
	private String err;
	AppConfig appConfig ;
	/**
	 * Relative endpoint names; initData prefixes each with caPath, so they hold full URLs only
	 * after initData has run once.
	 */
	private String getSubjectOtherPath = "getSubjectOther";
	private String certDownOtherPath = "certDownOther";
	private String certapplyCallBackPath = "certapplyCallBack";

	@Override
	protected void initData() {
		super.initData();
		appConfig= (AppConfig) getApplication();
		getSubjectOtherPath=appConfig.caPath+getSubjectOtherPath;
		certDownOtherPath=appConfig.caPath+certDownOtherPath;
		certapplyCallBackPath=appConfig.caPath+certapplyCallBackPath;
		phoneNum=appConfig.getUserInfo().getPhoneNum();
		userName=appConfig.getUserInfo().getUserName();
		idCard=appConfig.getUserInfo().getIdCard();
		deviceNum=appConfig.getUserInfo().getDeviceNum();

		// Created without a Looper argument, so it is bound to the looper of the thread that runs
		// initData. Worker messages are therefore handled there. Both message kinds clear the two
		// PIN fields first.
		myHandler= new Handler(){
			public void handleMessage(Message msg){
				//初始化输入框数据
				et_auth_pwd.setText("");
				et_auth_repwd.setText("");

				if(msg.what==0)
					new MessageBox().ShowDialog(context,"提示",err);
				if(msg.what==1 ){
					// The success step is posted as a separate runnable, so the toast, the start
					// of MainActivity and finish() run after this message has been handled.
					myHandler.post(new Runnable() {
						public void run() {
							showToast("申请证书成功");
							Intent login = new Intent(context, MainActivity.class);
							startActivity(login);
							finish();
						}
					});
				}
			}
		};

	}
	private Handler myHandler;
	@Override
	protected void initView() {
		super.initView();
		setContentView(R.layout.activity_certapplyother);
		et_auth_pwd = findViewById(R.id.et_auth_pwd);
		et_auth_repwd = findViewById(R.id.et_auth_repwd);
		btn_certapply = findViewById(R.id.btn_certapply);
		certapply_tip = findViewById(R.id.certapply_tip);

		btn_certapply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				certApplyOther();
		}});
	}



	/**
	 * 生成申请证书请求 p10
	 * @param subject 主题
	 * @param authPwd PIN码
	 * @param keySize 密钥长度
	 * @param encAlg  公钥算法标示
	 */
	public void genP10Req(String subject, String authPwd, int keySize, String encAlg) {
		// Reset first, so that a failed request leaves null; certApplyOther tests for null to
		// detect failure.
		p10_req = null;
		try {
			p10_req = app.certSupport.requestP10WitchCredential(subject, authPwd, keySize, encAlg);
		} catch (PNXCertException e) {
			// The exception is swallowed here, so the caller only sees p10_req stay null and
			// reports a fixed toast rather than err.
			Log.i(tag,"证书申请失败");
			app.deleteErrorFile();
		}
	}



	/**
	 * 申请证书
	 */
	public void certApplyOther(){
		//判断PIN码是否为空
		authPwd = et_auth_pwd.getText().toString().trim();
		authRepwd = et_auth_repwd.getText().toString().trim();
		// Checks run in this order: both fields non-empty after trimming, at least 6 characters (5
		// is rejected, 6 is accepted), both entries equal, then network available; the first
		// failure shows a toast and stops.
		if(CommonUtil.isEmpty(authPwd) || CommonUtil.isEmpty(authRepwd)){
			showToast("PIN码不能为空");
			return;
		}
		//判断PIN码长度是否合法
		if(authPwd.length() < 6){
			showToast("PIN码的长度需要6位以上");
			return;
		}

		if(!authPwd.equals(authRepwd)){
			showToast("两次输入的PIN码不一致");
			return;
		}
		if(!app.hasNet){
			app.showNetTip();
			return;
		}

		// Each early return inside waitDo relies on the step that failed having already told the
		// user. getSubject, getCert and checkCert do this with a toast or message 0, and the P10
		// step does it with its own toast.
		new DlgWait().showWait(context, "正在申请证书...", new DlgWait.WaitDo() {
			@Override
			public void waitDo() {
				String encAlg = "";
				int keySize = 0;
				try {
					if(!getSubject()) return;
					// Any certAlg containing "RSA" is RSA, and what is left after removing "RSA--"
					// must be an integer, e.g. "RSA--2048" gives 2048. Every other value means SM2
					// with keySize 0.
					if(certAlg.indexOf("RSA") != -1){//如果是RSA证书
						keySize = Integer.parseInt(certAlg.replace("RSA--", ""));
						encAlg = "RSA";
					}else {
						encAlg = "SM2";
					}
					genP10Req(subject, authPwd, keySize, encAlg);
					if(p10_req== null){
						showToast("产生P10申请书失败");
						return ;
					}
					if(!getCert()) return ;
					// Imports the downloaded chain and the doubly encrypted key material under the
					// same PIN used to generate the P10, with encAlg chosen above.
					flag = app.certSupport.importCertWithP7b(authPwd,encAlg,p7b,doubleP7b,doubleEncryptedPrivateKey,sessionKeyAlg,doubleEncryptedSessionKey);//将证书导入到key中
					if(flag == false){
						showToast("证书下载失败");
						return;
					}
					// The CA callback must succeed before anything is written to the local
					// database or the certificate state is reloaded.
					if(!checkCert(certSn)) return;
					//向数据库中插入数据
					app.addDBCertInfo(certSn, app.USER_TYPE_USER, certAlg, idCard);//插入
					Log.i(tag,"证书申请成功");
					app.initCert();//初始化证书信息
					// Only reached when every step has succeeded; the handler then opens
					// MainActivity and closes this screen.
					myHandler.sendEmptyMessage(1);
				} catch (PNXCertException e) {
					Log.i(tag,"证书申请失败");
					err=e.getErrorDesc();
					myHandler.sendEmptyMessage(0);
				}
			}
		});

	}

	/**
	 * 获取主题
	 * @return
	 */
	public boolean getSubject(){
		// Posts phone number, name, ID card and device number. A flag of "0" stores subject,
		// userId and certAlg for the later steps. Any other flag copies the server's message into
		// err. Network and JSON exceptions only toast and return false, without sending message 0.
		try {
			String postURL = getSubjectOtherPath;
			Map<String, String> params = new HashMap<String, String>();
			params.put("phoneNum", phoneNum);
			params.put("userName", userName);
             params.put("cardNum", idCard);
			params.put("deviceNum", deviceNum);
			String result = new HttpUtil().post(postURL,params);
			if(result == null || "".equals(result)){
				err ="获取证书主题失败";
				Log.i(tag,"获取证书主题失败");
				myHandler.sendEmptyMessage(0);
				return false;
			}
			JSONObject json = new JSONObject(result);
			String flag = json.getString("flag");
			if(flag.equals("0")){
				subject = json.getString("subjectOrSubjectRule");
				userId = json.getString("userId");
				certAlg = json.getString("secretType");
				showToast("获取证书主题成功");
				Log.i(tag,"获取证书主题成功");
				return true;
			}else{
				err =json.getString("message");
				Log.i(tag,err);
				myHandler.sendEmptyMessage(0);
				return false;
			}
		} catch (HttpException e) {
			showToast("网络连接失败");
		} catch (IOException e) {
			showToast("网络连接失败");
		} catch (JSONException e) {
			showToast("解析失败");
			Log.e(tag,"json解析失败",e);
		}
		return false;
	}


	/**
	 * 获取证书
	 * @return
	 */
	public boolean getCert(){
		// Sends the userId and subject from getSubject and the P10 from genP10Req. Both the
		// empty-response branch and the non-"0" flag branch call deleteErrorFile before reporting.
		try {
			// 设置请求参数
			String postURL = certDownOtherPath;
			Map<String,String> params = new HashMap<String,String>();

			params.put("userId", userId);
			params.put("p10", p10_req);
			params.put("deviceNum", deviceNum);
			params.put("certSubject", subject);

			String result =new HttpUtil().post(postURL,params);
			if(result == null || "".equals(result)){
				err ="获取证书失败";
				app.deleteErrorFile();
				Log.i(tag,"获取证书失败");
				myHandler.sendEmptyMessage(0);
				return false;
			}

			JSONObject json = new JSONObject(result);
			String flag = json.getString("flag");
			if(flag.equals("0")){
				// All six keys are read with getString, so a success response missing any of them
				// throws JSONException and ends in the parse-failure toast.
				certSn = json.getString("certSn");
				p7b = json.getString("p7b");
				doubleP7b = json.getString("doubleP7b");
				doubleEncryptedSessionKey = json.getString("doubleEncryptedSessionKey");
				doubleEncryptedPrivateKey = json.getString("doubleEncryptedPrivateKey");
				sessionKeyAlg = json.getString("sessionKeyAlg");
				return true;
			}else{
				err =json.getString("message");
				app.deleteErrorFile();
				Log.i(tag,err);
				myHandler.sendEmptyMessage(0);
				return false;
			}

		} catch (HttpException e) {
			showToast("网络连接失败");
		} catch (IOException e) {
			showToast("网络连接失败");
		} catch (JSONException e) {
			showToast("解析失败");
			Log.e(tag,"json解析失败",e);
		}
		return false;
	}

	/**
	 * 证书申请回调
	 * @param certSn
	 */
	public boolean checkCert(String certSn){
		// Reports the new serial with an empty oldCertSn and the add operation type. On a non-"0"
		// flag it shows a fixed message instead of the server's text.
		try {
			String postURL = certapplyCallBackPath;//申请证书回调
			Map<String, String> params = new HashMap<String, String>();
			params.put("certSn", certSn);
			params.put("oldCertSn", "");
			params.put("applyType", appConfig.OPTTYPE_ADD);
			String result = new HttpUtil().post(postURL,params);
			if(result == null || "".equals(result)){
				err ="证书申请回调失败";
				Log.i(tag,"证书申请回调失败");
				myHandler.sendEmptyMessage(0);
				return false;
			}

			JSONObject json = new JSONObject(result);
			String flag = json.getString("flag");
			if(flag.equals("0")){
				// The certificate list is refreshed only after the CA has accepted the callback.
				app.refreshCert();//刷新证书列表
				Log.i(tag,"证书申请回调成功");
				return true;
			}else{
				err ="证书申请回调失败";
				Log.i(tag,"证书申请回调失败");
				myHandler.sendEmptyMessage(0);
				return false;
			}
		} catch (HttpException e) {
			showToast("网络连接失败");
		} catch (IOException e) {
			showToast("网络连接失败");
		} catch (JSONException e) {
			showToast("解析失败");
			Log.e(tag,"json解析失败",e);
		}
		return false;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key (returns true), so the default back handling never runs; the exit
		// prompt replaces it.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/** 退出应用 */
	public void back(View v){
		// Confirming closes this activity, calls exitApp and then ends the process with
		// System.exit(0).
		new MessageBox().inputYesOrNo(this, "确定要退出应用吗？",new MessageBox.YesDo() {
			@Override
			public void yesDo() {
				finish();
				app.exitApp();
				System.exit(0);
			}
		});
	}


}
