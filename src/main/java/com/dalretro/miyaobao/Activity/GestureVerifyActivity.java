/*
 * Unlock screen that checks a drawn gesture against the lock pattern from app.getLockPassword.
 * That pattern is passed to GestureContentView, which reports a match or a mismatch through
 * checkedSuccess and checkedFail. The "verify" extra decides what a match does: "true" opens
 * GestureEditActivity to set a new pattern. Any other value sends the user to BindPhoneActivity
 * when the stored phone, name and ID card are all empty, or to MainActivity otherwise. The forget
 * and delete labels both open AuthUserinfoActivity, with the flag "forget" or "delete".
 */
package com.dalretro.miyaobao.Activity;

import android.content.Intent;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talvevo.mctk.common.util.CommonUtil;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.ui.GestureContentView;
import com.dalretro.miyaobao.ui.GestureDrawline;

/**
 * 应用锁解锁界面
 * @ClassName: GestureVerifyActivity
 * 
 */
public class GestureVerifyActivity extends BaseActivity {
	private FrameLayout mGestureContainer;//手势容器
	private GestureContentView mGestureContentView;//手势view

	private TextView mTextTip;//标签内容提示
	private TextView mTextForget;//忘记手势密码标签
	private TextView mTextDelete;//登录其他账号
    
    private String lockPassword;
    Intent intent;
	LinearLayout linearLayout;//backtoset

	/**
	 * A null or empty verify marks a plain unlock. A non-empty value marks an identity check made
	 * before changing the pattern.
	 */
	String verify;//验证身份标识，用于UI更新

	@Override
	protected void initData() {
		super.initData();
		verify = getIntent().getStringExtra("verify");
		lockPassword = app.getLockPassword();
	}

	@Override
	protected void initView() {
		super.initView();
		setContentView(R.layout.activity_gesture_verify);
		setUpViews();
	}
	private void setUpViews() {
		linearLayout = findViewById(R.id.backtoset);
		mTextTip = findViewById(R.id.text_tip);
		mGestureContainer = findViewById(R.id.gesture_container);
		mTextForget = findViewById(R.id.text_forget);
		mTextDelete = findViewById(R.id.text_delete);
		//未传入验证标识时，移除返回栏并禁用登录其他账号
		if (CommonUtil.isEmpty(verify)){
			linearLayout.removeAllViews();
			mTextDelete.setEnabled(false);
			mTextDelete.setTextColor(getResources().getColor(R.color.main_bg));
		}
		/* 忘记手势密码*/
		mTextForget.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent(context, AuthUserinfoActivity.class);
				intent.putExtra("flag", "forget");
				startActivity(intent);
			}
		});
		mTextDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent(context, AuthUserinfoActivity.class);
				intent.putExtra("flag", "delete");
				startActivity(intent);
			}
		});
		
		//初始化一个显示各个点的viewGroup
		mGestureContentView = new GestureContentView(this, true,lockPassword, new GestureDrawline.GestureCallBack() {
			@Override
			public void onGestureCodeInput(String inputCode) {

			}


			@Override
			public void checkedSuccess() {
				mGestureContentView.clearDrawlineState(0L);
				Toast.makeText(GestureVerifyActivity.this, "密码正确", 1000).show();
				// Only the exact value "true" leads to pattern editing. Any other non-empty value
				// is handled like a normal unlock.
				if (!CommonUtil.isEmpty(verify)&&verify.equals("true")){
					Intent in = new Intent(context, GestureEditActivity.class);
					startActivity(in);
					finish();
				}else{
					String phoneNum = app.getUserInfo().getPhoneNum();
					String userName = app.getUserInfo().getUserName();
					String idCard = app.getUserInfo().getIdCard();
					// The bind page opens when all three fields are empty or null.
					if (CommonUtil.isEmpty(phoneNum)&&CommonUtil.isEmpty(userName)&&CommonUtil.isEmpty(idCard)){//用户信息为空时进入绑定页面
						startActivity(new Intent(GestureVerifyActivity.this, BindPhoneActivity.class));
					}else {
						startActivity(new Intent(GestureVerifyActivity.this, MainActivity.class));
					}
					// The unlock screen finishes in both branches, so it does not stay on the back
					// stack after a match.
					finish();
				}
			}

			@Override
			public void checkedFail() {
				// On a wrong pattern, the hidden tip is made visible with an error text and a
				// shake animation. The user stays on this screen to try again.
				mGestureContentView.clearDrawlineState(1300L);
				mTextTip.setVisibility(View.VISIBLE);
				mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>密码错误</font>"));
				Animation shake = AnimationUtils.loadAnimation(GestureVerifyActivity.this, R.anim.shake);
				mTextTip.startAnimation(shake);

			}
		});
		mGestureContentView.setParentView(mGestureContainer);
	}
	public void back(View view) {
		finish();
	}
	/**
	 * The back key is consumed and routed to back(), which only finishes this activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
  
}
