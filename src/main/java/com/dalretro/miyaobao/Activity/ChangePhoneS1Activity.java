/*
 * First step of changing the bound phone number: shows the stored number partly masked and asks
 * the user to retype their name and ID number. When both match the stored user info, a message to
 * myHandler opens ChangePhoneS2Activity. This activity is not finished, so it remains on the back
 * stack.
 */
package com.dalretro.miyaobao.Activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.ui.MessageBox;
import com.dalretro.miyaobao.util.AllCapTransformationMethod;

/**
 * 变更手机第一步
 */
public class ChangePhoneS1Activity extends BaseActivity {
	TextView apply_tip;
	String phoneNum;
	String userName;
	String idCard;
	String deviceNum;

	Button btn_next;
	EditText et_name;//姓名
	EditText et_idcardnum;//身份证号码

	private String tag ="ChangePhoneS1Activity";

	private String err;

	@Override
	protected void initData() {
		super.initData();
		phoneNum=app.getUserInfo().getPhoneNum();
		userName=app.getUserInfo().getUserName();
		idCard=app.getUserInfo().getIdCard();
		deviceNum=app.getUserInfo().getDeviceNum();
		myHandler= new Handler(){
			public void handleMessage(Message msg){

				if(msg.what==0)
					new MessageBox().ShowDialog(context,"提示",err);
				if(msg.what==1 ){
					myHandler.post(new Runnable() {
						public void run() {
							showToast("身份信息一致");
							Intent changePhone = new Intent(context, ChangePhoneS2Activity.class);
							startActivity(changePhone);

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
		setContentView(R.layout.activity_changephones1);
		et_name = findViewById(R.id.et_name);
		et_idcardnum = findViewById(R.id.et_idcardnum);
		//身份证号显示为大写
		et_idcardnum.setTransformationMethod(new AllCapTransformationMethod());

		apply_tip = findViewById(R.id.apply_tip);
		btn_next=findViewById(R.id.btn_next);
		//设置手机号码格式
		String phone = phoneNum.substring(0,3)+"****"+phoneNum.substring(7,11);
		// Keeps characters 0–2 and 7–10 of the stored number, e.g. 13812345678 becomes
		// 138****5678. The number must be at least 11 characters long or substring throws.
		apply_tip.setText("手机号:" + phone );
		btn_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				compareinfo();
			}});
	}
	String newName;//输入姓名
	String newIdcard;//输入身份证号码
	/**
	 * 判断个人信息是否与原信息一致
	 */
	public void compareinfo(){
		newName = et_name.getText().toString().trim();
		newIdcard = et_idcardnum.getText().toString().trim();
		// Exact match after trimming: name first, then ID number, ignoring case (a lowercase x).
		if(!newName.equals(userName)){
			showToast("请输入正确的姓名");
			return ;
		}
		if(!newIdcard.equalsIgnoreCase(idCard)){
			showToast("请输入正确的身份证号");
			return ;
		}
		// A match does not start the next screen directly; message 1 makes the handler show a
		// toast and launch step two.
		myHandler.sendEmptyMessage(1);

	}

	/** 返回 */
	public void back(View v){
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key is consumed and only finishes this screen.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
