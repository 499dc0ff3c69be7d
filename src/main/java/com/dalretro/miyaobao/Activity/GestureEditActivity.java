/*
 * Sets a gesture lock pattern by asking for the same pattern twice. The first valid drawing is
 * kept in mFirstPassword. A matching second drawing is saved under "lockpassword" in the private
 * "lock" preferences, and the user goes to MainActivity. A mismatch, or tapping the reset label,
 * sends the user back to the first step. The forgetReset extra read in initData decides where
 * success and back lead: fragNum 1 when it is "true", otherwise fragNum 3 after success or a plain
 * finish on back.
 */
package com.dalretro.miyaobao.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretro.miyaobao.R;
import com.dalretro.miyaobao.ui.GestureContentView;
import com.dalretro.miyaobao.ui.GestureDrawline;

/**
 * 应用锁设置界面
 * @ClassName: GestureEditActivity
 * 
 */
public class GestureEditActivity extends BaseActivity implements View.OnClickListener {
	private FrameLayout mGestureContainer;//手势容器
	private GestureContentView mGestureContentView;//手势view
	private TextView mTextReset;//[text_reset]标签
	/**
	 * mIsFirstInput and mFirstPassword hold the two-step state. The first is true while waiting
	 * for the first drawing, and the second holds that drawing until it is confirmed or discarded.
	 */
	private boolean mIsFirstInput = true;
	private String mFirstPassword = null;
	private TextView mTextTip;//标签内容提示
	Intent intent;
	Bundle bundle;
	String forgetReset;//重置手势标识

	@Override
	protected void initData() {
		super.initData();
		intent = getIntent();
		if (intent!=null){
			bundle = intent.getExtras();
			if (bundle!=null){
				forgetReset =bundle.getString("forgetReset");
			}
		}
	}

	@Override
	protected void initView() {
		super.initView();
		setContentView(R.layout.activity_gesture_edit);
		setUpViews();
		setUpListeners();
	}

	/**
	 * Accepts a code only if it is non-null, non-empty and at least four characters long. For
	 * example, "123" is rejected and "1234" passes.
	 */
	private boolean isInputPassValidate(String inputPassword){
		return(!TextUtils.isEmpty(inputPassword)) && inputPassword.length()>=4;
	}
	
	private void setUpViews() {
		mTextReset = findViewById(R.id.text_reset);
		// The reset label stays inert until a first pattern has been recorded.
		mTextReset.setClickable(false);

		mTextTip = findViewById(R.id.text_tip);
		mGestureContainer = findViewById(R.id.gesture_container);

		// Drawn codes arrive in onGestureCodeInput, where all setup logic runs. The checked
		// callbacks do nothing on this screen.
		mGestureContentView = new GestureContentView(this, false, "", new GestureDrawline.GestureCallBack() {
			@Override
			public void onGestureCodeInput(String inputCode) {
				if (!isInputPassValidate(inputCode)) {
					mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>最少链接4个点, 请重新绘制</font>"));
					mGestureContentView.clearDrawlineState(0L);
					return;
				}
				// On the first valid drawing, the code is stored and the reset label is enabled
				// for restarting.
				if (mIsFirstInput) {
					mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>请绘制密码</font>"));
					mFirstPassword = inputCode;
					mGestureContentView.clearDrawlineState(0L);
					mTextReset.setClickable(true);
					mTextReset.setText(getString(R.string.reset_gesture_code));
					mIsFirstInput = false;
				} else {
					if (inputCode.equals(mFirstPassword)) {
						Toast.makeText(GestureEditActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
						mGestureContentView.clearDrawlineState(0L);

						// 将手势密码设置 到sharedPerference中
						SharedPreferences su = getSharedPreferences("lock", MODE_PRIVATE);
						SharedPreferences.Editor editor = su.edit();
						editor.putString("lockpassword", inputCode);
						// commit() writes synchronously, so the pattern is stored before
						// MainActivity starts.
						editor.commit();
						if ("true".equals(forgetReset)){
							Intent in = new Intent();
							Bundle bundle = new Bundle();
							bundle.putInt("fragNum", 1);
							in.putExtras(bundle);
							in.setClass(context, MainActivity.class);
							startActivity(in);
							finish();
						}else{
							Intent in = new Intent();
							Bundle bundle = new Bundle();
							bundle.putInt("fragNum", 3);
							in.putExtras(bundle);
							in.setClass(context, MainActivity.class);
							startActivity(in);
							finish();
						}
					} else {
						mTextTip.setText(Html.fromHtml("<font color='#c70c1e'>与上一次绘制不一致，请重新绘制</font>"));
						Animation shake = AnimationUtils.loadAnimation(GestureEditActivity.this, R.anim.shake);
						mTextTip.startAnimation(shake);
						mGestureContentView.clearDrawlineState(1300L);
						// After a mismatch, both drawings must be repeated, because the stored
						// first drawing is dropped.
						mIsFirstInput = true;
						mFirstPassword = null;
					}
				}
			}

			@Override
			public void checkedSuccess() {
			}

			@Override
			public void checkedFail() {
			}
		});
		mGestureContentView.setParentView(mGestureContainer);
	}
	
	private void setUpListeners() {
		mTextReset.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the step flag is reset here. The old mFirstPassword is overwritten by the next
		// valid drawing.
		if (v.getId() == R.id.text_reset) {
			mIsFirstInput = true;
			mTextTip.setText(getString(R.string.set_gesture_pattern));
		}
	}
	/**
	 * When the screen was opened from a forgotten-pattern reset (forgetReset "true"), back opens
	 * MainActivity on fragNum 1 instead of only closing.
	 */
	public void back(View view) {
		if ("true".equals(forgetReset)){
			Intent in = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("fragNum", 1);
			in.putExtras(bundle);
			in.setClass(context, MainActivity.class);
			startActivity(in);
			finish();
		}else{
			finish();
		}
	}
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
