/*
 * Lets the user set a new PIN after identity has been checked, using two fields that must hold the
 * same value. checkoutPIN validates a field and writes the reason into that field's tip label; it
 * runs when either field loses focus and again when the confirm button is pressed. retrievePin
 * runs app.certSupport.unLockUserPin inside a wait dialog and reads the outcome from the shared
 * flag and err fields. On success it stores the encrypted PIN, turns off and saves the fingerprint
 * setting, and opens MainActivity with fragNum 3.
 */
package com.dalretro.miyaobao.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.ui.DlgWait;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.EncryptUtil;

import java.util.regex.Pattern;

/**
 * 找回PIN码页
 */
public class RetrievePinActivity extends BaseActivity {

	private String tag = "RetrievePinActivity";
	EditText et_newPwd,et_rePwd;
	TextView newpwd_tip,repwd_tip;
	Button btnSure;
	/**
	 * Written inside the wait dialog's callback and read afterwards by retrievePin to choose
	 * between the success path and the error dialog.
	 */
	boolean flag;
	String newPwd="",rePwd="",err="";

	protected void initData() {
		super.initData();
	}

	protected void initView() {
		super.initView();
		setContentView(R.layout.activity_retrievepin);

		et_newPwd = findViewById(R.id.et_newpwd);
		et_rePwd = findViewById(R.id.et_repwd);
		newpwd_tip = findViewById(R.id.newpwdtip);
		repwd_tip = findViewById(R.id.repwdtip);
		btnSure = findViewById(R.id.btn_sure);

		et_newPwd.setFocusable(true);
		et_newPwd.setFocusableInTouchMode(true);
		et_newPwd.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange (View v,boolean hasFocus){
				if(hasFocus){
					et_newPwd.requestFocus();
				}else {
					et_newPwd.clearFocus();
					newPwd = et_newPwd.getText().toString().trim();
					checkoutPIN(1, newPwd);
				}
			}
		});

		et_rePwd.setFocusable(true);
		et_rePwd.setFocusableInTouchMode(true);
		et_rePwd.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange (View v,boolean hasFocus){
				if(hasFocus){
					et_rePwd.requestFocus();
				}else {
					et_rePwd.clearFocus();
					// Compares against newPwd as it was last read, which is either when the first
					// field lost focus or when confirm was pressed.
					rePwd = et_rePwd.getText().toString().trim();
					checkoutPIN(2, rePwd);
					if(!newPwd.equals(rePwd)){
						repwd_tip.setText("两次输入的PIN码不一致");
					}
				}
			}
		});

		// 确定
		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are checked here so that both tip labels update. In retrievePin the
				// && stops after a failing first PIN, so checkoutPIN(2) would not run there.
				newPwd = et_newPwd.getText().toString().trim();
				checkoutPIN(1, newPwd);
				rePwd = et_rePwd.getText().toString().trim();
				checkoutPIN(2, rePwd);
				if(!newPwd.equals(rePwd)){
					repwd_tip.setText("两次输入的PIN码不一致");
				}
				retrievePin();
			}
		});

	}

	public void retrievePin() {
		newPwd = et_newPwd.getText().toString().trim();
		rePwd = et_rePwd.getText().toString().trim();
		if (checkoutPIN(1, newPwd) && checkoutPIN(2, rePwd)) {
			if(!newPwd.equals(rePwd)){
				repwd_tip.setText("两次输入的PIN码不一致");
			}else {
				DlgWait dlgwait = new DlgWait();
				dlgwait.showWait(context, "正在设置PIN码", new DlgWait.WaitDo() {
					public void waitDo() {
						try {
							PKIConstant.setJAdminPassword("<ADMIN_PASSWORD>");
							// err is only set when this call throws. A plain false result leaves
							// err with its earlier value, which starts out as "".
							flag = app.certSupport.unLockUserPin(newPwd);
						} catch (Exception e) {
							err = e.getMessage();
							flag = false;
						}
					}
				});

				if (flag) {
					// Stored only after unLockUserPin reported success; the fingerprint setting is
					// then cleared and saved.
					EncryptUtil.savePinEncryptData(context, EncryptUtil.encrypt(newPwd));
					app.isFingerPrint = false;
					app.saveIsFingerPrint();
					MessageBox msgbox = new MessageBox();
					msgbox.ShowDialog(context, "提示", "PIN码已修改");
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("fragNum",3);
					intent.putExtras(bundle);
					intent.setClass(context, MainActivity.class);
					startActivity(intent);
					finish();
				}else {
					MessageBox msgbox = new MessageBox();
					msgbox.ShowDialog(context, "提示", err);
				}
			}
		}
	}


	/**
	 * num selects the tip label: 1 for the new PIN and 2 for the repeat, and any other value
	 * updates no label. The checks run in order: empty, whitespace, length under 6, then the
	 * pattern. A passing value clears the label and returns true.
	 */
	public boolean checkoutPIN(int num,String pinStr){
		if("".equals(pinStr)){
			if(num==1){
				newpwd_tip.setText("PIN码不能为空");
			}
			if(num==2){
				repwd_tip.setText("PIN码不能为空");
			}
			return false;
		}
		else {
			// Callers trim the text first, so only inner whitespace is caught here: "ab 123" is 6
			// characters but 5 after stripping, so it fails.
			if(pinStr.length()>pinStr.replaceAll("\\s+","").length()){
				if(num==1){
					newpwd_tip.setText("PIN码不允许有空格");
				}
				if(num==2){
					repwd_tip.setText("PIN码不允许有空格");
				}
				return false;
			} else {
				if(pinStr.length()<6){
					if(num==1){
						newpwd_tip.setText("PIN码长度最少6位");
					}
					if(num==2){
						repwd_tip.setText("PIN码长度最少6位");
					}
					return false;
				}else {
					// Requires 6 to 20 ASCII letters or digits that are neither all digits nor all
					// letters. "abc123" passes, while "123456", "abcdef" and any 21-character
					// value fail.
					boolean flag = Pattern.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$", pinStr);
					if (!flag) {
						if(num==1){
							newpwd_tip.setText("PIN码须为字母、数字的组合，且第一位不能为数字");
						}
						if(num==2){
							repwd_tip.setText("PIN码须为字母、数字的组合，且第一位不能为数字");
						}
						return false;
					}
					else {
						if(num==1){
							newpwd_tip.setText("");
						}
						if(num==2){
							repwd_tip.setText("");
						}
						return true;
					}
				}
			}
		}
	}


	// 返回按钮处理
	public void back(View v) {
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 监控/拦截/屏蔽返回键
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


}
