/*
 * Lets the user pick one of three payment channels for an order passed in by Intent, gets payment
 * data from the server, hands it to the matching payment SDK, and confirms the outcome with the
 * server before closing. initData loads the allowed channels and their aggregate switch. The radio
 * group sets payType and isAggregate, and the button calls pay() and then sends the request
 * directly or through the unified plugin. Results come back through onActivityResult, onResult,
 * mHandler or onResume, and each path calls payQuery() and finishes with payStateResult. The
 * shared field flag carries the success of the latest server call, so callers read it right after
 * pay() or payQuery() returns.
 */
package com.dalretro.miyaobao.Activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.chinaums.pppay.unify.UnifyPayListener;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.dalretro.miyaobao.PayRadio.PayRadioButton;
import com.dalretro.miyaobao.PayRadio.PayRadioGroup;
import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.PayMethod;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.util.PayResult;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 支付方式选择界面
 *
 */
public class PayTypeActivity extends BaseActivity implements UnifyPayListener{
	/**
	 * 阿里支付标志
	 */
	private static final int ALI_PAY_FLAG = 1;
	/**
	 * 腾讯支付标志
	 */
	private static final int TEN_PAY_FLAG = 2;
	/**
	 * 腾 支付返回状态
	 */
	private static int TEN_PAY_RESULT_STATE;
	/**
	 * Result code used by every setResult in this class, whatever the outcome; the real answer is
	 * the "payStateResult" extra, the text "true" or "false".
	 */
	public static final int PAY_STATE_RESULT_CODE = 100;

	String orderNo;//订单号
	String submitDate;//下单时间
	String payFee;//交易金额

	private String tag = "PayTypeActivity";

	TextView payOrderNoText,payOrderTimeText,payFeeText;//订单号,下单时间，交易金额
	PayRadioGroup payTypeGroup;//支付方式 group Logo
	Button button; //确认支付Button
	PayRadioButton unionPayRadio,tenPayRadio,aliPayRadio;//银、腾、支付宝 Logo+选中/未选中状态

	private String payPath = "pay";//获取 微信、支付宝 订单信息
	private String payQueryPath = "payQuery";//检测支付是否成功
	private String payMethodPath = "payMethod";//获取支付方式及聚合开关状态


	/**
	 * Holds the outcome of the latest pay() or payQuery() call, true only for a server reply whose
	 * flag is "0"; the result handlers then reuse it to hold the final success before copying it
	 * into payStateResult.
	 */
	boolean flag = false;
	private String err;
	/**
	 * Starts as "false" and is set to "true" only after the server confirms the payment; nothing
	 * sets it back.
	 */
	private String payStateResult = "false";

	/**
	 * Copied from the selected radio button; the click handler compares it with
	 * app.PAY_AGGREGATE_NO, while onResume tests the literals "0" and "1".
	 */
	String isAggregate;//是否聚合支付 0 不聚合 1聚合
	String payType;//支付方式
	String unionTn;//银联支付 交易流水号
	String tenOrderInfo;//腾支付 订单信息
	String aliOrderInfo;//支付宝支付 订单信息
	String payOrderNo;//支付订单号
	private List<PayMethod> payMethodList = new ArrayList<PayMethod>();//支付方式集合
	String payState;//支付状态
	/**
	 * Aggregated payload from pay(): the bank-card path parses "tn" out of it, and the WeChat and
	 * Alipay paths pass it whole to the unified plugin.
	 */
	String appPayRequest;

	@Override
	protected void initData() {
		// Each endpoint is prefixed with app.caPath in place, so the paths are only correct if
		// this runs once per instance.
		super.initData();
		//修改默认有路径
		payPath = app.caPath + payPath;
		payQueryPath = app.caPath + payQueryPath;
		payMethodPath = app.caPath + payMethodPath;
		// Without network no channel list is requested and only the network tip is shown.
		if (app.hasNet) {
			//查询支付方式及聚合开关状态
			new DlgWait().showWait(this, "正在加载数据", new DlgWait.WaitDo() {
				@Override
				public void waitDo() {
					// Network state is checked again inside the wait callback; if it is offline by
					// then, payMethodList stays empty.
					if (!app.hasNet) {
						return;
					}
					getPayMethodList();

				}
			});
		} else {
			app.showNetTip();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_type);
		payOrderNoText = findViewById(R.id.pay_order_no_text);
		payOrderTimeText = findViewById(R.id.pay_order_time_text);
		payFeeText = findViewById(R.id.pay_fee_text);
		payTypeGroup = findViewById(R.id.pay_type);
		unionPayRadio = findViewById(R.id.unionPay);
		tenPayRadio = findViewById(R.id.tenPay);
		aliPayRadio = findViewById(R.id.aliPay);
		// Reads payMethodList as it is at this moment, so only channels already loaded are made
		// visible.
		setPayMethod();//设置支付方式显示
		button = findViewById(R.id.btn_pay);
		Intent intent = getIntent();
		// The three order values arrive as strings; the fee is shown with a currency sign, e.g.
		// "12.50" is displayed as "￥12.50".
		orderNo = intent.getStringExtra("orderNo");
		submitDate = intent.getStringExtra("submitDate");
		payFee = intent.getStringExtra("payFee");
		payOrderNoText.setText(orderNo);
		payOrderTimeText.setText(submitDate);
		payFeeText.setText("￥"+payFee);
		setPayType();//设置支付方式
		// Makes this activity the receiver of onResult for payments sent through the unified
		// plugin.
		UnifyPayPlugin.getInstance(this).setListener(this);//聚合支付返回

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// payType stays null until a channel is checked. The installed-app checks apply
				// only to WeChat and Alipay; the bank-card channel has none.
				if(payType!=null&&!"".equals(payType)){
					if (payType.equals(app.PAY_TYPE_TEN)) {
						if (!isWeixinAvailable(context)) {
							showToast("请安装微信");
							return;
						}
					}
					if (payType.equals(app.PAY_TYPE_ALI)) {
						if (!isAliPayInstalled(context)) {
							showToast("请安装支付宝");
							return;
						}
					}
					// Disabled before the server request so a second tap cannot start a second
					// order; it is not enabled again in this class.
					button.setEnabled(false);//防抖动
					pay();
					// flag here is what pay() left behind; a failed request shows err and returns
					// "false" to the caller.
					if (flag) {//获取成功
						// Non-aggregate payments use each channel's own SDK with the field pay()
						// filled, and aggregate ones use appPayRequest. Any payType other than the
						// two tested falls into the Alipay branch.
						if (isAggregate.equals(app.PAY_AGGREGATE_NO)) {//不聚合支付
							if (payType.equals(app.PAY_TYPE_UNION)) {//银
								payUnion(unionTn);
							} else if (payType.equals(app.PAY_TYPE_TEN)) {//腾
								payTen(tenOrderInfo);
							} else {//支付宝
								payAli(aliOrderInfo);
							}
						}else{//聚合支付
							if (payType.equals(app.PAY_TYPE_UNION)) {//银
								payUnionAggregate(appPayRequest);
							} else if (payType.equals(app.PAY_TYPE_TEN)) {//腾
								payTenAggregate(appPayRequest);
							}else{//支付宝
								payAliUnionAggregate(appPayRequest);
							}
						}
					}else{
						showToast(err);
						Intent intent = new Intent();
						intent.putExtra("payStateResult", payStateResult);
						setResult(PAY_STATE_RESULT_CODE, intent);
						finish();
					}
				}else{
					showToast("请选择支付方式");
				}

			}
		});

	}

	//设置支付显示
	public void setPayMethod(){
		// For each entry, shows the matching radio button and stores the entry's aggregate switch
		// on it for setPayType to read back. Entries with an unknown payType are ignored, and for
		// duplicate entries the last one wins.
		for(PayMethod payMethod:payMethodList){
			if(payMethod.getPayType().equals(app.PAY_TYPE_UNION)){
				unionPayRadio.setVisibility(View.VISIBLE);
				unionPayRadio.setPayIsAggregate(payMethod.getIsAggregate());
			}
			if(payMethod.getPayType().equals(app.PAY_TYPE_TEN)){
				tenPayRadio.setVisibility(View.VISIBLE);
				tenPayRadio.setPayIsAggregate(payMethod.getIsAggregate());
			}
			if(payMethod.getPayType().equals(app.PAY_TYPE_ALI)){
				aliPayRadio.setVisibility(View.VISIBLE);
				aliPayRadio.setPayIsAggregate(payMethod.getIsAggregate());
			}
		}
	}

	//设置支付方式
	public void setPayType(){
		payTypeGroup.setOnCheckedChangeListener(new PayRadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(PayRadioGroup group, int checkedId) {
				group.getCheckedRadioButtonId();
				// Maps the checked id to payType and its aggregate switch; if no id matches, both
				// keep their previous values.
				if (unionPayRadio.getId() == checkedId) {
					payType = app.PAY_TYPE_UNION;
					isAggregate = unionPayRadio.getPayIsAggregate();
				} else if (tenPayRadio.getId() == checkedId) {
					payType = app.PAY_TYPE_TEN;
					isAggregate = tenPayRadio.getPayIsAggregate();
				} else if (aliPayRadio.getId() == checkedId) {
					payType = app.PAY_TYPE_ALI;
					isAggregate = aliPayRadio.getPayIsAggregate();
				}
				// Each child is cast to PayRadioButton, so the group may hold only those; each one
				// updates its own image against the checked id.
				for (int i = 0; i < group.getChildCount(); i++) {
					((PayRadioButton) group.getChildAt(i)).setChangeImg(checkedId);
				}
			}
		});
	}

	//银联支付
	public void payUnion(String unionTn){
		// Starts the bank SDK with the transaction number; its result comes back through
		// onActivityResult.
		UPPayAssistEx.startPay(context, null, null, unionTn, "00");
	}

	//银联聚合支付
	public void payUnionAggregate(String appPayRequest){
		// If parsing fails, the placeholder text is kept and is still passed to startPay.
		String unionTn = "空";
		try {
			JSONObject jsonObject = new JSONObject(appPayRequest);
			unionTn = jsonObject.getString("tn");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UPPayAssistEx.startPay(context, null, null, unionTn, "00");
	}
	//银联聚合支付宝支付
	public void payAliUnionAggregate(String appPayRequest){
		// Passes appPayRequest unchanged through the unified plugin on channel "02"; the plugin
		// reports back through onResult.
		UnifyPayRequest payRequest = new UnifyPayRequest();
		payRequest.payChannel = "02";
		payRequest.payData = appPayRequest;
		UnifyPayPlugin.getInstance(this).sendPayRequest(payRequest);
	}

	/**
	 * 阿里支付
	 * @param aliOrderInfo 订单信息
	 */
	public void payAli(final String aliOrderInfo){
		// payV2 is a blocking call, so it runs on a new thread, and the result map is posted to
		// mHandler as ALI_PAY_FLAG so it is handled on the handler's thread.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(PayTypeActivity.this);
				Map<String, String> result = alipay.payV2(aliOrderInfo, true);
				Log.i("msp", result.toString());

				Message msg = new Message();
				msg.what = ALI_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	//腾
	public void payTen(String tenOrderInfo){
		JSONObject json = null;
		try {
			json = new JSONObject(tenOrderInfo);
			// The appid from the server reply is stored on app first, so registration and the
			// request use the same id.
			app.wxAppId = json.optString("appid");
			IWXAPI api = WXAPIFactory.createWXAPI(this, app.wxAppId);
			api.registerApp(app.wxAppId);
			PayReq request = new PayReq();
			request.appId = app.wxAppId;
			request.partnerId = json.optString("partnerid");
			request.prepayId= json.optString("prepayid");
			request.packageValue = json.optString("package");
			request.nonceStr= json.optString("noncestr");
			request.timeStamp= json.optString("timestamp");
			request.sign= json.optString("sign");
			request.extData = "app data"; // optional
			request.signType = "MD5";
			TEN_PAY_RESULT_STATE = 0;
			api.sendReq(request);
			// mHandler is handed to app so that it can be given the TEN_PAY_FLAG message, whose
			// obj is the int result read in handleMessage.
			app.setHandler(mHandler);
		} catch (JSONException e) {
			// A reply that is not valid JSON ends the screen at once, returning payStateResult as
			// it stands.
			err = "JSON解析失败";
			showToast(err);
			Intent intent = new Intent();
			intent.putExtra("payStateResult", payStateResult);
			setResult(PAY_STATE_RESULT_CODE, intent);
			finish();
		}
	}

	//腾
	public void payTenAggregate(String appPayRequest){
		// Same as the aggregated Alipay path but on channel "01"; the result also comes back
		// through onResult.
		UnifyPayRequest payRequest = new UnifyPayRequest();
		payRequest.payChannel = "01";
		payRequest.payData = appPayRequest;
		UnifyPayPlugin.getInstance(this).sendPayRequest(payRequest);
	}

	/**
	 * 在聚合支付回调方法中执行查询支付订单状态工作
	 */
	@Override
	public void onResult(String resultCode, String resultInfo) {
		// resultCode and resultInfo are not read; success is decided only by the server state from
		// payQuery().
		String str = "";
		// Example: if the query returns flag "0" but a payState other than app.PAY_STATE_SUCCESS,
		// flag turns false and the "not paid" message is shown.
		payQuery();//查询支付订单状态
		if(flag){
			if(app.PAY_STATE_SUCCESS.equals(payState)){
				flag = true;
				str = "支付成功！";
			}else{
				flag = false;
				str = "服务端状态为未支付,请核对";
			}
		}else{
			flag = false;
			str = "查询服务端状态失败,请核对";
		}
		if(flag){
			payStateResult = "true";
		}
		showToast(str);
		Intent intent = new Intent();
		intent.putExtra("payStateResult", payStateResult);
		setResult(PAY_STATE_RESULT_CODE, intent);
		finish();
	}
	/**
	 * 银联支付返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null Intent returns without finishing, so the screen stays open.
		if (data == null) {
			return;
		}
		String str = "";
		/*
		 * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
		 */
		String payResult = data.getExtras().getString("pay_result");
		if (payResult.equalsIgnoreCase("success")) {
			// "success" from the SDK is still checked with the server; only a matching server
			// state sets payStateResult to "true".
			payQuery();//查询支付订单状态
			if(flag){
				if(app.PAY_STATE_SUCCESS.equals(payState)){
					flag = true;
					str = "支付成功！";
				}else{
					flag = false;
					str = "服务端状态为未支付,请核对";
				}
			}else{
				flag = false;
				str = "查询服务端状态失败,请核对";
			}

		} else if (payResult.equalsIgnoreCase("fail")) {
			flag = false;
			str = "支付失败！";
		} else if (payResult.equalsIgnoreCase("cancel")) {
			flag = false;
			str = "用户取消了支付";
		}
		if(flag){
			payStateResult = "true";
		}
		showToast(str);
		Intent intent = new Intent();
		intent.putExtra("payStateResult", payStateResult);
		setResult(PAY_STATE_RESULT_CODE, intent);
		finish();
	}

	/**
	 * 获取订单信息
	 */
	public void pay(){
		// Sends isAggregate, payType and orderNo. On a flag "0" reply it stores all five payment
		// fields at once, whichever channel applies, and the caller picks the one it needs.
		new DlgWait().showWait(context, "正在获取TN", new DlgWait.WaitDo() {
			@Override
			public void waitDo() {
				try {
					Map<String, String> kv = new HashMap<String, String>();
					kv.put("isAggregate", isAggregate);//是否聚合支付 0 不聚合 1聚合
					kv.put("payType", payType);
					kv.put("orderNo", orderNo);
					String content = new HttpUtil().post(payPath, kv);
					// An empty reply, a network error or bad JSON leaves flag false with a message
					// in err for the caller to show.
					if (null == content || "".equals(content)) {
						err = "获取TN失败";
						flag = false;
						return;
					}else{
						JSONObject json = new JSONObject(content);
						// getString throws when "flag" is missing, which lands in the JSON branch;
						// the optString calls give "" for absent keys.
						if (json.getString("flag").equals("0")) {
							unionTn = json.optString("tn");
							tenOrderInfo = json.optString("tenOrderInfo");
							aliOrderInfo = json.optString("aliOrderInfo");
							payOrderNo = json.optString("payOrderNo");
							appPayRequest = json.optString("appPayRequest");
							flag = true;
						}else{
							err = json.optString("message");
							flag = false;
						}
					}
				} catch (HttpException e) {
					err = "网络连接失败";
					flag = false;
				} catch (IOException e) {
					err = "网络连接失败";
					flag = false;
				} catch (JSONException e) {
					err = "JSON解析失败";
					flag = false;
				}
			}
		});
	}

	/**
	 * 调用我服务端接口查询支付订单状态
	 */
	public void payQuery(){
		// Queries by payOrderNo, which only a successful pay() sets, so this must follow pay(). On
		// flag "0" it sets payState and flag true.
		new DlgWait().showWait(context, "正在查询支付状态", new DlgWait.WaitDo() {
			@Override
			public void waitDo() {
				try {
					Map<String, String> kv = new HashMap<String, String>();
					kv.put("isAggregate", isAggregate);//是否聚合支付 0 不聚合 1聚合
					kv.put("payType", payType);
					kv.put("payOrderNo", payOrderNo);
					String content = new HttpUtil().post(payQueryPath,kv);
					if (null == content || "".equals(content)) {
						err = "支付状态查询失败";
						flag = false;
						return;
					}else {
						JSONObject json = new JSONObject(content);
						if (json.getString("flag").equals("0")) {
							// Unlike pay(), this uses getString, so a reply without payState or
							// message counts as a JSON failure.
							payState = json.getString("payState");
							flag = true;
						} else {
							err = json.getString("message");
							flag = false;
						}
					}
				} catch (HttpException e) {
					err = "网络连接失败";
					flag = false;
				} catch (IOException e) {
					err = "网络连接失败";
					flag = false;
				} catch (JSONException e) {
					err = "JSON解析失败";
					flag = false;
				}
			}
		});
	}

	//获取是否支付方式及聚合开关状态
	public void getPayMethodList(){
		// Posts an empty form. Failures are only logged, so the list may stay empty. Items are
		// appended, so a second call would add duplicates.
		try {
			HashMap<String, String> kv = new HashMap<String, String>();
			String str = new HttpUtil().post(payMethodPath, kv);

			if (null == str || "".equals(str)) {
				return;
			}
			JSONObject jsonObject = new JSONObject(str);
			if (jsonObject.optString("flag").equals("0")) {
				String payMethodListStr = jsonObject.optString("payMethodList");
				// payMethodList is itself a JSON string inside the reply, hence the second parse;
				// the cast needs each element to be an object.
				JSONArray jsonArray = new JSONArray(payMethodListStr);
				for(int i=0;i<jsonArray.length();i++){
					JSONObject item = (JSONObject) jsonArray.get(i);
					PayMethod payMethod = new PayMethod();
					payMethod.setIsAggregate(item.optString("isAggregate"));//是否聚合支付 0 不聚合 1聚合
					payMethod.setPayType(item.optString("payType"));//支付类型
					payMethodList.add(payMethod);
				}
			}
		} catch (HttpException e) {
			Log.e(tag, "网络连接失败", e);
		} catch (IOException e) {
			Log.e(tag, "网络连接失败", e);
		} catch (JSONException e) {
			Log.e(tag, "json解析失败", e);
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		String str;
		// Handles returning from non-aggregated WeChat when no TEN_PAY_FLAG message has come in.
		// TEN_PAY_RESULT_STATE is reset to 0 before each WeChat request and set to 1 once its
		// result reaches mHandler. On first display payType is still null, so neither branch runs.
		if("0".equals(isAggregate) && app.PAY_TYPE_TEN.equals(payType) && TEN_PAY_RESULT_STATE==0){
			payQuery();
			if(flag){
				if(app.PAY_STATE_SUCCESS.equals(payState)){
					flag = true;
					str = "支付成功！";
				}else{
					flag = false;
					str = "服务端状态为未支付,请核对";
				}
			}else{
				flag = false;
				str = "查询服务端状态失败,请核对";
			}
			if(flag){
				payStateResult = "true";
			}
			showToast(str);
			Intent intent = new Intent();
			intent.putExtra("payStateResult", payStateResult);
			setResult(PAY_STATE_RESULT_CODE, intent);
			finish();
		}
		// For aggregated Alipay, the server check runs on every resume once that channel is
		// selected, with the same messages and result as the other paths.
		if("1".equals(isAggregate) && app.PAY_TYPE_ALI.equals(payType)){
			payQuery();
			if(flag){
				if(app.PAY_STATE_SUCCESS.equals(payState)){
					flag = true;
					str = "支付成功！";
				}else{
					flag = false;
					str = "服务端状态为未支付,请核对";
				}
			}else{
				flag = false;
				str = "查询服务端状态失败,请核对";
			}
			if(flag){
				payStateResult = "true";
			}
			showToast(str);
			Intent intent = new Intent();
			intent.putExtra("payStateResult", payStateResult);
			setResult(PAY_STATE_RESULT_CODE, intent);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/***
	 * 检测支付宝是否安装
	 */
	public static boolean isAliPayInstalled(Context context) {
		// Tests whether any app resolves the alipays scheme, rather than looking for a package
		// name; null means none does.
		Uri uri = Uri.parse("alipays://platformapi/startApp");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		ComponentName componentName = intent.resolveActivity(context.getPackageManager());
		return componentName != null;
	}

	/**
	 * 检测微信是否安装
	 */
	public static boolean isWeixinAvailable(Context context) {
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		// Scans every installed package for the WeChat package name; a null or unmatched list
		// gives false.
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				if (pn.equals("com.tencent.mm")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the current payStateResult, so leaving after a confirmed payment still reports
	 * "true"; the view argument is not read, which is why onKeyDown can pass null.
	 */
	public void back(View view) {
		Intent intent = new Intent();
		intent.putExtra("payStateResult", payStateResult);
		setResult(PAY_STATE_RESULT_CODE, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and sent through back so the caller always gets the result code; other
		// keys take the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				back(null);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles both the Alipay thread's result and the WeChat result, and each of the two cases
	 * ends the screen.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ALI_PAY_FLAG:
				{
					String str = "";
					// PayResult wraps the SDK's map, and only resultStatus decides the branch;
					// success is then confirmed with the server.
					PayResult payResult = new PayResult((Map<String, String>) msg.obj);
					String resultInfo = payResult.getResult();// 同步返回需要验证的信息
					String resultStatus = payResult.getResultStatus();
					// 判断resultStatus 为“9000”则代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						payQuery();//查询支付订单状态
						if(flag){
							if(app.PAY_STATE_SUCCESS.equals(payState)){
								flag = true;
								str = "支付成功！";
							}else{
								flag = false;
								str = "服务端状态为未支付,请核对";
							}
						}else{
							flag = false;
							str = "查询服务端状态失败,请核对";
						}
					} else {
						// 判断resultStatus 为非“9000”则代表可能支付失败
						flag = false;
						str = "支付失败！";
					}
					if(flag){
						payStateResult = "true";
					}
					showToast(str);
					Intent intent = new Intent();
					intent.putExtra("payStateResult", payStateResult);
					setResult(PAY_STATE_RESULT_CODE, intent);
					finish();
					break;
				}
				case TEN_PAY_FLAG:
					// Marks that a WeChat result arrived, so onResume skips its own query for this
					// payment.
					TEN_PAY_RESULT_STATE = 1;
					String str = "";
					// msg.obj must be a boxed Integer for this cast. 0 leads to the server check,
					// and -1 and -2 are failure and cancel.
					int result = (int) msg.obj;
					if(result == 0){
						payQuery();//查询支付订单状态
						if(flag){
							if(app.PAY_STATE_SUCCESS.equals(payState)){
								flag = true;
								str = "支付成功！";
							}else{
								flag = false;
								str = "服务端状态为未支付,请核对";
							}
						}else{
							flag = false;
							str = "查询服务端状态失败,请核对";
						}
					} else if (result == -1) {
						flag = false;
						str = "支付失败！";
					} else if (result == -2) {
						flag = false;
						str = "用户取消支付！";
					}
					if(flag){
						payStateResult = "true";
					}
					showToast(str);
					Intent intent = new Intent();
					intent.putExtra("payStateResult", payStateResult);
					setResult(PAY_STATE_RESULT_CODE, intent);
					finish();
					break;
				// Any other message code is ignored.
				default:
					break;
			}
		}
	};
}
