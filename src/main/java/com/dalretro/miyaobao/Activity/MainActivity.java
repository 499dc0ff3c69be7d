/*
 * Shows the app's main screen: five bottom tabs switch between certificate fragments inside one
 * frame, and the menu button starts an application flow. initView reads the starting tab from the
 * intent, builds the tabs through chooseItem and prefixes both request paths with app.caPath.
 * onClick and chooseItem share fragNum, which also decides which fragment receives
 * selectOtherCert. menu chains getSubject and getDefaultProjectinfoIspay, reading the flag,
 * message and result fields their callbacks write, and then opens ApplyAddActivity. Back asks
 * before closing the app.
 */
package com.dalretro.miyaobao.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.fragui.FragCertBus;
import com.dalretro.miyaobao.fragui.FragCertManage;
import com.dalretro.miyaobao.fragui.FragMyCert;
import com.dalretro.miyaobao.fragui.FragSet;
import com.dalretro.miyaobao.fragui.FragWorkbench;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.ISelectCert;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.vo.PNXSelectCertItem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener,ISelectCert {
	
	private String tag = "MainActivity";
	TextView textView;
	ImageView imageView1;
	ImageView imageView2;
	ImageView imageView3;
	ImageView imageView4;
	ImageView imageView5;
	TextView textView1;
	TextView textView2;
	TextView textView3;
	TextView textView4;
	TextView textView5;
	LinearLayout lin1;
	LinearLayout lin2;
	LinearLayout lin3;
	LinearLayout lin4;
	LinearLayout lin5;
	View btn_menu;
	FragCertBus fragCertBus;
	FragMyCert fragMyCert;
	FragCertManage fragCertManage;
	FragSet fragSet;
	FragWorkbench fragWorkbench;
	ImageView updateTip;
	FragmentManager fManager;
	/**
	 * Index of the current tab (0 home, 1 my certificates, 2 enterprise certificates, 4
	 * workbench); it is sent to ApplyAddActivity and routes selectOtherCert.
	 */
	int fragNum = 0;
	
	/**
	 * Both paths are relative until initView prefixes them with app.caPath, so the request methods
	 * need initView to have run first.
	 */
	private String getSubjectOtherPath = "getSubjectOther";
	private String defaultProjectinfoIspayPath = "defaultProjectinfoIspay";
	String subject;
	String userId;
	String certAlg;
	String isPay;
	String message;
	/**
	 * flag and message are shared by getSubject and getDefaultProjectinfoIspay, and menu reads
	 * them. An empty reply counts as a failure.
	 */
	boolean flag = false;
	@Override
	public void initData() {
		
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_main);
		fManager = getSupportFragmentManager(); 
				
		// Bundle.getInt returns 0 for a missing key, so an intent without "fragNum" opens the home
		// tab.
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			fragNum = bundle.getInt("fragNum");
		}
		btn_menu = this.findViewById(R.id.btn_menu);
		textView = findViewById(R.id.main_textView);
		textView1 = findViewById(R.id.textView1);
		textView2 = findViewById(R.id.textView2);
		textView3 = findViewById(R.id.textView3);
		textView4 = findViewById(R.id.textView4);
		textView5 = findViewById(R.id.textView5);
		
		imageView1 = findViewById(R.id.imageView1);
		imageView2 = findViewById(R.id.imageView2);
		imageView3 = findViewById(R.id.imageView3);
		imageView4 = findViewById(R.id.imageView4);
		imageView5 = findViewById(R.id.imageView5);
		updateTip = findViewById(R.id.update_tip);
		RelativeLayout mainView =findViewById(R.id.main);
		lin1 = findViewById(R.id.lin1);
		lin1.setOnClickListener(this);
		lin2 = findViewById(R.id.lin2);
		lin2.setOnClickListener(this);
		lin3 = findViewById(R.id.lin3);
		lin3.setOnClickListener(this);
		lin4 = findViewById(R.id.lin4);
		lin4.setOnClickListener(this);
		lin5 = findViewById(R.id.lin5);
		lin5.setOnClickListener(this);
		chooseItem(fragNum);
		if(app.isHaveNewVersion){
			updateTip.setVisibility(View.VISIBLE);
			// The update prompt is shown only while updateTipNum is 0; the red tip icon shows
			// whenever a new version exists.
			if(app.updateTipNum==0)
				app.updateTip(this);
		}

		if(!app.pinTip){
			// The PIN hint is shown once and then saved, so later launches skip it.
			app.setPinTip(this);
			app.savePinTip();
		}
		app.sendAppUpdateLog();
		getSubjectOtherPath = app.caPath+getSubjectOtherPath;
		defaultProjectinfoIspayPath = app.caPath+defaultProjectinfoIspayPath;

	}
	@Override
	public void selectOtherCert(PNXSelectCertItem cert) {

		// Only tab 4 routes the chosen certificate to the workbench; every other fragNum value
		// goes to fragCertBus.
		if(4==fragNum){
			fragWorkbench.selectOtherCert(cert);
		}else{
			fragCertBus.selectOtherCert(cert);
		}

	}

	@Override
	public void onClick(View v) {
		// All five tabs are disabled before switching and enabled again 500 ms later, so rapid
		// taps cannot start overlapping fragment transactions.
		lin1.setEnabled(false);
		lin2.setEnabled(false);
		lin3.setEnabled(false);
		lin4.setEnabled(false);
		lin5.setEnabled(false);
		switch(v.getId()){
		case R.id.lin1:
			fragNum = 0;
			chooseItem(0);
			break;
		case R.id.lin2:
			fragNum = 1;
			chooseItem(1);
			break;
		case R.id.lin3:
			fragNum = 2;
			chooseItem(2);
			break;
		case R.id.lin4:
			// This case leaves fragNum unchanged, so it keeps the value of the previously chosen
			// tab.
			chooseItem(3);
			break;
		case R.id.lin5:
			fragNum = 4;
			chooseItem(4);
			break;
		}
		Handler handler = new Handler();
		handler.postDelayed( new Runnable(){
			public void run() {
				lin1.setEnabled(true);
				lin2.setEnabled(true);
				lin3.setEnabled(true);
				lin4.setEnabled(true);
				lin5.setEnabled(true);
			} }, 500);
	}

	/**
	 * Resets every tab to its plain icon and grey text (#A09C9B); chooseItem then marks just the
	 * chosen tab in blue (#5eafff).
	 */
	private void clearChoose() {
		imageView1.setBackground(getResources().getDrawable(R.drawable.menu_certbus));
		imageView2.setBackground(getResources().getDrawable(R.drawable.menu_mycert));
		imageView3.setBackground(getResources().getDrawable(R.drawable.menu_certmanage));
		imageView4.setBackground(getResources().getDrawable(R.drawable.menu_set));

		imageView5.setBackground(getResources().getDrawable(R.drawable.menu_workbench));
		textView1.setTextColor(Color.parseColor("#A09C9B"));
		textView2.setTextColor(Color.parseColor("#A09C9B"));
		textView3.setTextColor(Color.parseColor("#A09C9B"));
		textView4.setTextColor(Color.parseColor("#A09C9B"));
		textView5.setTextColor(Color.parseColor("#A09C9B"));
	}
	/**
	 * Highlights tab i and shows its fragment in R.id.frame. Every existing fragment is hidden
	 * first. Tabs 0, 1, 2 and 4 detach their old fragment and add a new instance, so they reload
	 * on each visit. For example, tapping "my certificates" twice creates two FragMyCert objects.
	 * Tab 3 keeps one FragSet and only shows it again. Values outside 0 to 4 change nothing but
	 * the reset colours.
	 */
	private void chooseItem(int i) {
		FragmentTransaction transaction = fManager.beginTransaction();
		clearChoose();
		//切换fragment前先隐藏掉不需要显示的碎片
		hideFragment(transaction);
		switch (i) {
		case 0:
			imageView1.setBackground(getResources().getDrawable(R.drawable.menu_certbus_blue));
			textView1.setTextColor(Color.parseColor("#5eafff"));
			// Only the "my certificates" tab shows the menu button that leads to menu().
			btn_menu.setVisibility(View.GONE);
			textView.setText("首页");
			if(fragCertBus != null){
				transaction.detach(fragCertBus);
			}
			transaction.add(R.id.frame, fragCertBus =  new FragCertBus());
			break;
		case 1:
			imageView2.setBackground(getResources().getDrawable(R.drawable.menu_mycert_blue));
			textView2.setTextColor(Color.parseColor("#5eafff"));
			btn_menu.setVisibility(View.VISIBLE);
			textView.setText("我的证书");
			if(fragMyCert != null){
				transaction.detach(fragMyCert);
			}
			transaction.add(R.id.frame, fragMyCert = new FragMyCert());
			break;
		case 2:
			imageView3.setBackground(getResources().getDrawable(R.drawable.menu_certmanage_blue));
			textView3.setTextColor(Color.parseColor("#5eafff"));
			btn_menu.setVisibility(View.GONE);
			textView.setText("企业证书");
			if(fragCertManage != null){
				transaction.detach(fragCertManage);
			}
			transaction.add(R.id.frame, fragCertManage = new FragCertManage());
			break;
		case 3:
			imageView4.setBackground(getResources().getDrawable(R.drawable.menu_set_blue));
			textView4.setTextColor(Color.parseColor("#5eafff"));
			btn_menu.setVisibility(View.GONE);
			textView.setText("我的信息");
			if(fragSet == null){
				transaction.add(R.id.frame, fragSet = new FragSet());
			}else{
				transaction.show(fragSet);
			}
			break;
		case 4:
			imageView5.setBackground(getResources().getDrawable(R.drawable.menu_workbench_blue));
			textView5.setTextColor(Color.parseColor("#5eafff"));
			btn_menu.setVisibility(View.GONE);
			textView.setText("工作台");
			if(fragWorkbench != null){
				transaction.detach(fragWorkbench);
			}
			transaction.add(R.id.frame, fragWorkbench =  new FragWorkbench());
			break;
		default:
			break;
		}
		transaction.commit();     //提交
	}

	private void hideFragment(FragmentTransaction transaction) {
		if(fragCertBus != null){
			transaction.hide(fragCertBus);
		}
		if(fragMyCert != null){
			transaction.hide(fragMyCert);
		}
		if(fragCertManage != null){
			transaction.hide(fragCertManage);
		}
		if(fragSet != null){
			transaction.hide(fragSet);
		}
		if(fragWorkbench != null){
			transaction.hide(fragWorkbench);
		}
	}
	/** 判断是否虚拟按键 */
	public static boolean checkDeviceHasNavigationBar(Context context){
		boolean hasNavigationBar = false;
		Resources rs = context.getResources();
		int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
		if(id>0){
			hasNavigationBar = rs.getBoolean(id);
		}
		try {
			Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
			Method m = systemPropertiesClass.getMethod("get", String.class);
			String navBarOverride  = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
			if("1".equals(navBarOverride)){
				hasNavigationBar = false;
			} else if("0".equals(navBarOverride)) {
				hasNavigationBar = true;
			}
		} catch (Exception e) {
		}
		return hasNavigationBar;

	}
	/**
	 * Resolves the theme's actionBarSize and converts it to pixels for the current display; it
	 * returns 0 when the theme does not define the attribute.
	 */
	public static int getActionBarHeight(Activity activity) {
	    TypedValue tv = new TypedValue();
	    int actionBarHeight = 0;
	    if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
	    {
	    	actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,activity.getResources().getDisplayMetrics());
	    }
	    return actionBarHeight;
	}
	/**
	 * Reads the status_bar_height id from the internal dimen class by reflection and returns its
	 * size in pixels, or -1 if any step throws; the result is also logged.
	 */
	private int getStatusBarHeight() {

	    int result = 0;
	    try {
	        // 获取status_bar_height资源的ID
	        Class<?> clazz = null;
	        Object object = null;
	        Field field = null;
	        int x = 0;
	        clazz = Class.forName("com.android.internal.R$dimen");
	        object = clazz.newInstance();
	        field = clazz.getField("status_bar_height");
	        x = Integer.parseInt(field.get(object).toString());

	        result = getResources().getDimensionPixelSize(x);
	    } catch (Exception e) {
	        e.printStackTrace();
	        result = -1;
	    }
	    Log.e("-------", "状态栏-方法2:" + result);

	    return result;
	}

	/**
	 * Runs the subject request, then the payment request, checking flag after each call. When both
	 * report success, it passes fragNum, subject, userId, certAlg and isPay to ApplyAddActivity.
	 * Otherwise it toasts the message left by the request that failed.
	 */
	public void menu(View v){
		getSubject();
		if(flag){
			getDefaultProjectinfoIspay();
			if(flag){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("fragNum", fragNum);
				bundle.putString("subject", subject);
				bundle.putString("userId", userId);
				bundle.putString("certAlg",certAlg);
				bundle.putString("isPay", isPay);
				intent.putExtras(bundle);
				intent.setClass(this, ApplyAddActivity.class);
				startActivity(intent);
			}else{
				showToast(message);
			}
		}else{
			showToast(message);
		}


	}

	/**
	 * 获取证书主题
	 */
	public void getSubject(){
		// Posts the user's phone number, name and ID card number. A reply whose "flag" is "0"
		// fills subject, userId and certAlg (from "secretType"). Any other flag copies the
		// server's "message". getString throws for a missing key, so an incomplete reply falls
		// into the catch block and gets the generic failure text.
		DlgWait dlgWait = new DlgWait();
		dlgWait.showWait(MainActivity.this, "正在获取证书主题", new DlgWait.WaitDo() {
			@Override
			public void waitDo() {
				try {

					Map<String, String> params = new HashMap<String, String>();
					params.put("phoneNum", app.getUserInfo().getPhoneNum());
					params.put("userName", app.getUserInfo().getUserName());
					params.put("cardNum", app.getUserInfo().getIdCard());
					HttpUtil httpUtil = new HttpUtil();
					String httpResult = httpUtil.post(getSubjectOtherPath, params);
					if (httpResult == null || "".equals(httpResult)) {
						flag = false;
						message = "获取主题失败";
					} else {
						JSONObject result = new JSONObject(httpResult);
						String flagCode = result.getString("flag");
						if (flagCode.equals("0")) {
							subject = result.getString("subjectOrSubjectRule");
							userId = result.getString("userId");
							certAlg = result.getString("secretType");
							flag = true;
						}else{
							flag = false;
							message = result.getString("message");
						}
					}
				} catch (Exception e) {
					flag = false;
					message = "获取主题失败";
				}
			}
		});
	}

	/**
	 * 查询项目是否收费-defaultProjectinfoIspay
	 */
	public void getDefaultProjectinfoIspay(){
		DlgWait dlgWait = new DlgWait();
		dlgWait.showWait(MainActivity.this, "正在查询默认项目", new DlgWait.WaitDo() {
			@Override
			public void waitDo() {
				try {

					HashMap<String, String> params = new HashMap<String, String>();
					HttpUtil httpUtil = new HttpUtil();
					// The request carries no parameters.
					String httpResult = httpUtil.post(defaultProjectinfoIspayPath,params);
					if (httpResult == null || "".equals(httpResult)) {
						flag = false;
						message = "获取默认项目失败";
					} else {
						JSONObject result = new JSONObject(httpResult);
						// optString returns "" for a missing flag, so that case takes the failure
						// branch instead of throwing.
						String flagCode = result.optString("flag");
						if (flagCode.equals("0")) {
							isPay = result.optString("isPay");
							flag = true;
						}else{
							flag = false;
							message = result.getString("message");
						}
					}
				} catch (Exception e) {
					flag = false;
					message = "获取默认项目失败";
				}
			}
		});
	}

	/**
	 * If showing the toast throws, for example on a thread with no Looper, it prepares a Looper
	 * there and shows the toast again. Looper.loop() then keeps running on that thread rather than
	 * returning.
	 */
	public void showToast(String content){
		try {
			Toast.makeText(getBaseContext(), content, Toast.LENGTH_LONG).show();
		}
		catch (Exception e){
			Looper.prepare();
			Toast.makeText(getBaseContext(), content, Toast.LENGTH_LONG).show();
			Looper.loop();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    // Back asks for confirmation instead of leaving this screen.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {//监控/拦截/屏蔽返回键
			// On confirmation it detaches every fragment that exists, finishes, sends the user to
			// the home screen, calls app.exitApp and ends the process with System.exit(0).
			MessageBox messageBox = new MessageBox();
			messageBox.inputYesOrNo(MainActivity.this,"确定要退出应用吗？", new MessageBox.YesDo() {
				@Override
				public void yesDo() {
					FragmentTransaction transaction = fManager.beginTransaction();
					if (fragSet != null) {
						transaction.detach(fragSet);
					}
					if (fragCertBus != null) {
						transaction.detach(fragCertBus);
					}
					if (fragCertManage != null) {
						transaction.detach(fragCertManage);
					}
					if (fragMyCert != null) {
						transaction.detach(fragMyCert);
					}
					if (fragWorkbench != null) {
						transaction.detach(fragWorkbench);
					}
					finish();
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					app.exitApp();

					System.exit(0);
				}
			});
			return true;
	    }
	    else if(keyCode==KeyEvent.KEYCODE_MENU){
	    // The menu key is consumed and ignored.
	    return true;
	    }
	    return super.onKeyDown(keyCode, event);  
	}


}
