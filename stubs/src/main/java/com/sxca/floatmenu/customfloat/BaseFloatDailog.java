/*
 * Stand-in for the float menu UI library's BaseFloatDailog: a logo that floats over the host
 * activity's content. It can be dragged; let go, it snaps to the nearer side edge and, a while
 * later, shrinks into it. A tap opens the menu of that side (getLeftView or getRightView); a tap
 * or drag on the menu's logo, which gets the drag listener, closes the menu again. Subclasses give
 * the views and their looks through the abstract hooks.
 */
package com.sxca.floatmenu.customfloat;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

public abstract class BaseFloatDailog {
	/**
	 * The edge the logo sits on, as passed to resetLogoViewSize.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	private static final long SHRINK_DELAY = 3000;

	private final Context context;
	private final String deskHomeUrl;
	private final WebView webView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int touchSlop;

	/**
	 * Covers the activity's content; it handles no touch itself, so touches beside the float pass
	 * through to the content.
	 */
	private FrameLayout overlay;
	/**
	 * Placed on the overlay; holds the logo and, while open, the menu.
	 */
	private FrameLayout floatView;
	private View logoView;
	private View menuView;
	private int direction = LEFT;
	/**
	 * floatView's left edge as last set by a drag.
	 */
	private int dragLeft;
	private boolean showing;

	private final Runnable shrink = new Runnable() {
		@Override
		public void run() {
			if (!showing || menuView != null) {
				return;
			}
			if (direction == LEFT) {
				shrinkLeftLogoView(logoView);
			} else {
				shrinkRightLogoView(logoView);
			}
		}
	};

	public BaseFloatDailog(Context context, String deskHomeUrl, WebView webView) {
		this.context = context;
		this.deskHomeUrl = deskHomeUrl;
		this.webView = webView;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * @return the host activity
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * @return true: the float lives in the host activity's own window, not in a system window
	 */
	public boolean isApplictionDialog() {
		return true;
	}

	/**
	 * Puts the logo on the left edge, a third of the way down. The activity's content view must be
	 * set.
	 */
	public void show() {
		if (showing) {
			return;
		}
		showing = true;
		overlay = new FrameLayout(context);
		floatView = new FrameLayout(context);
		logoView = getLogoView(LayoutInflater.from(context));
		logoView.setOnTouchListener(dragListener);
		floatView.addView(logoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = context.getResources().getDisplayMetrics().heightPixels / 3;
		overlay.addView(floatView, params);
		ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
		content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		snapTo(LEFT);
	}

	/**
	 * Removes the float, then calls onDestoryed. Further calls do nothing.
	 */
	public void dismiss() {
		if (!showing) {
			return;
		}
		showing = false;
		handler.removeCallbacksAndMessages(null);
		ViewGroup parent = (ViewGroup) overlay.getParent();
		if (parent != null) {
			parent.removeView(overlay);
		}
		onDestoryed();
	}

	private final View.OnTouchListener dragListener = new View.OnTouchListener() {
		private float downX;
		private float downY;
		private int startLeft;
		private int startTop;
		private boolean dragging;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					handler.removeCallbacks(shrink);
					resetLogoViewSize(direction, logoView);
					downX = event.getRawX();
					downY = event.getRawY();
					startLeft = floatView.getLeft();
					startTop = floatView.getTop();
					dragging = false;
					return true;
				case MotionEvent.ACTION_MOVE:
					float dx = event.getRawX() - downX;
					float dy = event.getRawY() - downY;
					if (!dragging && Math.hypot(dx, dy) < touchSlop) {
						return true;
					}
					dragging = true;
					moveTo(startLeft + (int) dx, startTop + (int) dy);
					if (menuView == null) {
						dragingLogoViewOffset(logoView, false, true, edgeOffsetRatio());
					}
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					final boolean tap = !dragging && event.getActionMasked() == MotionEvent.ACTION_UP;
					final boolean dragged = dragging;
					// Views are swapped after this touch event is done with, not inside it.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!showing) {
								return;
							}
							if (menuView != null && (tap || dragged)) {
								closeMenu();
							} else if (tap) {
								openMenu();
								return;
							}
							if (dragged) {
								snapTo(dragLeft + floatView.getWidth() / 2 < overlay.getWidth() / 2 ? LEFT : RIGHT);
							} else {
								handler.postDelayed(shrink, SHRINK_DELAY);
							}
						}
					});
					return true;
				default:
					return false;
			}
		}
	};

	private void moveTo(int left, int top) {
		left = Math.max(0, Math.min(left, overlay.getWidth() - floatView.getWidth()));
		top = Math.max(0, Math.min(top, overlay.getHeight() - floatView.getHeight()));
		dragLeft = left;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floatView.getLayoutParams();
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.leftMargin = left;
		params.topMargin = top;
		floatView.setLayoutParams(params);
	}

	/**
	 * @return how far the float's middle is from the nearer side edge: 0 on the edge, 1 in the
	 *         middle of the screen
	 */
	private float edgeOffsetRatio() {
		float half = overlay.getWidth() / 2f;
		if (half <= 0) {
			return 0;
		}
		float middle = dragLeft + floatView.getWidth() / 2f;
		return Math.min(1f, Math.min(middle, overlay.getWidth() - middle) / half);
	}

	/**
	 * Puts the float on the given edge at its present height, and shrinks the logo later.
	 */
	private void snapTo(int edge) {
		direction = edge;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floatView.getLayoutParams();
		params.gravity = Gravity.TOP | (edge == LEFT ? Gravity.LEFT : Gravity.RIGHT);
		params.leftMargin = 0;
		params.rightMargin = 0;
		floatView.setLayoutParams(params);
		dragingLogoViewOffset(logoView, false, true, 0);
		resetLogoViewSize(edge, logoView);
		handler.postDelayed(shrink, SHRINK_DELAY);
	}

	private void openMenu() {
		LayoutInflater inflater = LayoutInflater.from(context);
		menuView = direction == LEFT
				? getLeftView(inflater, dragListener, deskHomeUrl, webView)
				: getRightView(inflater, dragListener, deskHomeUrl, webView);
		logoView.setVisibility(View.GONE);
		floatView.addView(menuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		if (direction == LEFT) {
			leftViewOpened(menuView);
		} else {
			rightViewOpened(menuView);
		}
	}

	private void closeMenu() {
		View closed = menuView;
		floatView.removeView(closed);
		menuView = null;
		logoView.setVisibility(View.VISIBLE);
		leftOrRightViewClosed(closed);
	}

	/**
	 * @param drag to be set on the menu's logo, so that the menu can be closed and moved from it
	 * @return the menu shown when the logo sits on the left edge
	 */
	protected abstract View getLeftView(LayoutInflater inflater, View.OnTouchListener drag, String deskHomeUrl,
			WebView webView);

	/**
	 * @return the menu shown when the logo sits on the right edge
	 */
	protected abstract View getRightView(LayoutInflater inflater, View.OnTouchListener drag, String deskHomeUrl,
			WebView webView);

	protected abstract View getLogoView(LayoutInflater inflater);

	protected abstract void leftViewOpened(View leftView);

	protected abstract void rightViewOpened(View rightView);

	protected abstract void leftOrRightViewClosed(View leftOrRightView);

	/**
	 * Undoes shrinking and drag effects: called when the logo is touched and when it snaps to an
	 * edge.
	 */
	protected abstract void resetLogoViewSize(int direction, View logo);

	/**
	 * Called while the logo is dragged, and with a ratio of 0 when it snaps to an edge.
	 *
	 * @param maxOffsetRatio how far the logo is from the nearer side edge: 0 on it, 1 in the middle
	 */
	protected abstract void dragingLogoViewOffset(View logo, boolean scale, boolean rotate, float maxOffsetRatio);

	/**
	 * Called when the logo has been still on the left edge for a while.
	 */
	protected abstract void shrinkLeftLogoView(View logo);

	protected abstract void shrinkRightLogoView(View logo);

	/**
	 * Called by dismiss once the float is gone.
	 */
	protected abstract void onDestoryed();
}
