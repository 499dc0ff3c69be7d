/*
 * Stand-in for the liveness UI's IDetection: the list of steps to perform and the two prompt views
 * that take turns showing the current step, sliding in from the right as the last one slides out
 * to the left.
 */
package com.megvii.livenessdetection.ui.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.megvii.livenessdetection.Detector;

import java.util.ArrayList;
import java.util.List;

public class IDetection {
	/**
	 * Index in mAnimViews of the prompt now shown; -1 before the first step.
	 */
	public int mCurShowIndex = -1;
	public View[] mAnimViews;
	public List<Detector.DetectionType> mDetectionSteps;

	private final Activity activity;
	private final RelativeLayout rootView;
	private Animation animIn;
	private Animation animOut;

	public IDetection(Activity activity, RelativeLayout rootView) {
		this.activity = activity;
		this.rootView = rootView;
	}

	/**
	 * Adds the two prompt views, hidden, to the root view.
	 */
	public void viewsInit() {
		mAnimViews = new View[2];
		for (int i = 0; i < mAnimViews.length; i++) {
			TextView prompt = new TextView(activity);
			prompt.setTextColor(Color.WHITE);
			prompt.setTextSize(20);
			prompt.setGravity(Gravity.CENTER);
			prompt.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rootView.addView(prompt, params);
			mAnimViews[i] = prompt;
		}
	}

	public void animationInit() {
		animIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		animIn.setDuration(300);
		animOut = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		animOut.setDuration(300);
	}

	/**
	 * @param types "detection_type_blink" and "detection_type_pitch" in the order to perform them;
	 *              null, or none of those, gives blink then pitch
	 */
	public void detectionTypeInit(String[] types) {
		mDetectionSteps = new ArrayList<Detector.DetectionType>();
		if (types != null) {
			for (String type : types) {
				if ("detection_type_blink".equals(type)) {
					mDetectionSteps.add(Detector.DetectionType.BLINK);
				} else if ("detection_type_pitch".equals(type)) {
					mDetectionSteps.add(Detector.DetectionType.POS_PITCH);
				}
			}
		}
		if (mDetectionSteps.isEmpty()) {
			mDetectionSteps.add(Detector.DetectionType.BLINK);
			mDetectionSteps.add(Detector.DetectionType.POS_PITCH);
		}
	}

	/**
	 * Shows the prompt of the step in the other prompt view. The countdown itself is shown by the
	 * activity.
	 */
	public void changeType(Detector.DetectionType type, long timeout) {
		int next = (mCurShowIndex + 1) % mAnimViews.length;
		TextView prompt = (TextView) mAnimViews[next];
		prompt.setText(promptOf(type));
		if (mCurShowIndex >= 0 && mCurShowIndex != next) {
			View current = mAnimViews[mCurShowIndex];
			current.startAnimation(animOut);
			current.setVisibility(View.INVISIBLE);
			prompt.startAnimation(animIn);
		}
		prompt.setVisibility(View.VISIBLE);
		mCurShowIndex = next;
	}

	private static String promptOf(Detector.DetectionType type) {
		switch (type) {
			case BLINK:
				return "请眨眼";
			case POS_PITCH:
				return "请缓慢点头";
			default:
				return "";
		}
	}

	public void onDestroy() {
		if (mAnimViews != null) {
			for (View view : mAnimViews) {
				view.clearAnimation();
			}
		}
	}
}
