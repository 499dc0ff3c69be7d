/*
 * Supplies the views and behaviour for a draggable floating menu over a WebView, built on
 * BaseFloatDailog. The left and right panels come from separate layouts but share setView, which
 * wires home, back, reload and exit buttons to the WebView given to the constructor, gives each a
 * 60-pixel top icon and makes the logo image the drag handle. The remaining overrides scale and
 * rotate the logo while it is dragged, shift it a third of its width when shrunk at a side, and
 * dismiss the menu on destroy when it is an application dialog owned by an Activity.
 */
package com.dalretro.miyaobao.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalretro.miyaobao.Activity.WebViewActivity;
import com.dalretro.miyaobao.R;
import com.sxca.floatmenu.customfloat.BaseFloatDailog;

/**
 * 悬浮菜单侧边按钮
 *
 */
public class MyFloatDialog extends BaseFloatDailog {

	TextView back;
	TextView home;
	TextView reload;
	TextView exit;

	/**
	 *
	 * @param webView 当前页面内容对象，由于需要回退，刷新页面，所以需要传进来
	 */
	public MyFloatDialog(Context context, String url, WebView webView) {
		super(context, url, webView);
	}

	@Override
	protected View getLeftView(LayoutInflater inflater, View.OnTouchListener dragListener,
							   final String deskHomeUrl, final WebView webView) {
		View view = inflater.inflate(R.layout.layout_menu_left, null);
		setView(view, dragListener, deskHomeUrl, webView);
		return view;
	}

	@Override
	protected View getRightView(LayoutInflater inflater, View.OnTouchListener dragListener,
								final String deskHomeUrl, final WebView webView) {
		View view = inflater.inflate(R.layout.layout_menu_right, null);
		setView(view, dragListener, deskHomeUrl, webView);
		return view;
	}

	/**
	 * left和right界面共同部分点击事件的处理,
	 * @param deskHomeUrl  主页地址
	 * @param webView 需要对回退，刷新点击事件处理，所以传进来
	 */
	private View setView(View view, View.OnTouchListener dragListener,
						 final String deskHomeUrl, final WebView webView){
		// Looked up inside the given panel, so each panel gets its own listeners; both layouts
		// must contain these ids.
		TextView home = view.findViewById(R.id.home);
		TextView reload = view.findViewById(R.id.reload);
		TextView exit = view.findViewById(R.id.exit);
		TextView back = view.findViewById(R.id.back);




		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loads the home URL in the same WebView rather than opening a new page.
				webView.loadUrl(deskHomeUrl);
			}
		});

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no history the click does nothing.
				if(webView.canGoBack())
					webView.goBack();
			}
		});

		reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});

		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh MessageBox per click; its OK callback finishes the host, so getContext()
				// must be a WebViewActivity or the cast throws ClassCastException.
				MessageBox mMessageBox = new MessageBox();
				mMessageBox.inputYesOrNo(getContext(),"确定退出页面吗？",new MessageBox.YesDo() {
					@Override
					public void yesDo() {
						((WebViewActivity) getContext()).finish();
					}
				});
			}
		});



		setDrawable(home, R.drawable.home);
		setDrawable(back, R.drawable.back);
		setDrawable(reload, R.drawable.reload);
		setDrawable(exit, R.drawable.exit);



		ImageView logo = view.findViewById(R.id.logo);
		// Only the logo gets dragListener; the buttons keep plain clicks.
		logo.setOnTouchListener(dragListener);
		return view;
	}

	private void setDrawable(TextView view, int resource){
		Drawable drawable= getContext().getResources().getDrawable(resource);
		// Bounds are raw pixels, not dp, so the icon's physical size varies with screen density;
		// setCompoundDrawables draws using these bounds rather than the intrinsic size.
		drawable.setBounds(0, 0, 60, 60);
		view.setCompoundDrawables(null, drawable, null, null);
	}

	@Override
	protected View getLogoView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.layout_menu_logo, null);
	}

	@Override
	protected void leftViewOpened(View leftView) {

	}

	@Override
	public void rightViewOpened(View rightView) {

	}

	@Override
	protected void resetLogoViewSize(int direction, View logo) {
		// Undoes drag scaling and side shrinking, returning the logo to its rest size and
		// position.
		logo.clearAnimation();
		logo.setTranslationX(0);
		logo.setScaleX(1f);
		logo.setScaleY(1f);
	}

	@Override
	protected void dragingLogoViewOffset(View logo, boolean scale, boolean rotate, float maxOffsetRatio) {

		// With scale on and a ratio of 0.2 the logo grows to 1.2x; with scale off or a ratio of 0
		// or less it returns to 1x with no shift.
		if (scale && maxOffsetRatio > 0) {
			logo.setBackgroundResource(R.drawable.yw_game_float_menu_bg);
			logo.setScaleX(1f + maxOffsetRatio);
			logo.setScaleY(1f + maxOffsetRatio);
		} else {
			logo.setBackgroundResource(R.drawable.yw_game_float_menu_bg);
			logo.setTranslationX(0);
			logo.setScaleX(1f);
			logo.setScaleY(1f);
		}

		// Rotation becomes 360 times the ratio (0.25 gives 90 degrees), except that with rotate
		// set on a device below Lollipop it is left unchanged.
		if (rotate) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				logo.setRotation(360 * maxOffsetRatio);
		} else
			logo.setRotation(360 * maxOffsetRatio);

	}

	@Override
	public void shrinkLeftLogoView(View shrinkView) {
		// Moves the logo a third of its width past the left edge; integer division, so a 100-pixel
		// logo moves 33 pixels.
		shrinkView.setTranslationX(-shrinkView.getWidth() / 3);
	}

	@Override
	public void shrinkRightLogoView(View shrinkView) {
		// Mirror of the left case, moving right by the same third.
		shrinkView.setTranslationX(shrinkView.getWidth() / 3);
	}

	@Override
	protected void onDestoryed() {
		if (isApplictionDialog() && getContext() instanceof Activity) {
			dismiss();
		}
	}

	@Override
	public void leftOrRightViewClosed(View leftOrRightView) {

	}
}
