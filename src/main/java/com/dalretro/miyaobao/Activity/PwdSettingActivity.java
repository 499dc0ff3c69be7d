/*
 * Shows the password settings screen and sends each row to its own flow: changing the PIN,
 * re-verifying identity for the PIN, gesture setup or verification, and fingerprint settings. The
 * fingerprint row is active only when the app's SDK flag and fingerprint check both pass. When
 * they don't, the row and its three texts are hidden. The Back key and back(View) both just finish
 * the activity.
 */
package com.dalretro.miyaobao.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.talvevo.mctk.common.util.CommonUtil;

import com.dalretro.miyaobao.R;

public class PwdSettingActivity extends BaseActivity {
Dialog alert;
private String tag="PwdSettingActivity";
boolean flag=false;
RelativeLayout relativeLayout1,relativeLayout2,relativeLayout3,relativeLayout4;
TextView fingerText,fingerText2,fingerText3;
@Override
protected void initData() {
	super.initData();
}
@Override
protected void initView() {
	super.initView();
	setContentView(R.layout.activity_pwdsetting);
	relativeLayout1=findViewById(R.id.relativeLayout1);
	relativeLayout2=findViewById(R.id.relativeLayout2);
	relativeLayout3=findViewById(R.id.relativeLayout3);
	relativeLayout4=findViewById(R.id.relativeLayout4);
	fingerText=findViewById(R.id.finger_text);
	fingerText2=findViewById(R.id.finger_text2);
	fingerText3=findViewById(R.id.finger_text3);
	relativeLayout1.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			startActivity(new Intent(context,ChangePinActivity.class));
			
		}
		
	});
	relativeLayout4.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			startActivity(new Intent(context,ReAuthIdentityForPinActivity.class));
			
		}
		
	});
	relativeLayout2.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			setGesture();
			
		}
		
	});


	// When either check fails, the fingerprint row gets no click listener. The row and texts are
	// made INVISIBLE rather than GONE, so they still take up layout space.
	if(app.isSatisfactionSDK && app.checkFingerPrint()){//判断是否能用指纹登录
		relativeLayout3.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(new Intent(context,FingerSettingActivity.class));
				
			}
			
		});
		
	}else{
		relativeLayout3.setVisibility(View.INVISIBLE);
		fingerText.setVisibility(View.INVISIBLE);
		fingerText2.setVisibility(View.INVISIBLE);
		fingerText3.setVisibility(View.INVISIBLE);
	}
	
	
}
public void back(View v) {
	finish();
}
/**
 * The Back key goes through back(null) and returns true, so the default back handling never runs;
 * all other keys fall through to the superclass.
 */
public boolean onKeyDown(int keyCode, KeyEvent event) {

	if (keyCode == KeyEvent.KEYCODE_BACK) {
	
			back(null);
		
		return true;
	} 	
	return super.onKeyDown(keyCode, event);
}
/**
 * A non-empty stored lock password means a gesture already exists, so the user must verify it
 * first; the "verify" extra is the string "true", not a boolean. With no password set, the editor
 * opens so the user can create one.
 */
public void setGesture(){
	Intent intent = null;
	  if(!CommonUtil.isEmpty(app.getLockPassword())){
		  intent=new Intent(this,GestureVerifyActivity.class);
		  intent.putExtra("verify", "true");
	  }else{
	      intent = new Intent(this, GestureEditActivity.class);
	  }
	  startActivity(intent);
	  
}
}
