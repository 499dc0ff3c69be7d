/*
 * Stand-in for the folding cell UI library's FoldingCell: a list cell with two children, child 0
 * the unfolded content and child 1 the folded title. It starts folded; fold, unfold and toggle
 * swap which child is shown, with a short unrolling animation unless it is skipped.
 */
package com.sxca.folding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

public class FoldingCell extends FrameLayout {

	private static final int ANIMATION_DURATION = 300;

	private boolean unfolded;

	public FoldingCell(Context context) {
		super(context);
	}

	public FoldingCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FoldingCell(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		show(getChildAt(1), getChildAt(0), true);
	}

	public void unfold(boolean skipAnimation) {
		unfolded = true;
		show(getChildAt(0), getChildAt(1), skipAnimation);
	}

	public void fold(boolean skipAnimation) {
		unfolded = false;
		show(getChildAt(1), getChildAt(0), skipAnimation);
	}

	public void toggle(boolean skipAnimation) {
		if (unfolded) {
			fold(skipAnimation);
		} else {
			unfold(skipAnimation);
		}
	}

	private static void show(View shown, View hidden, boolean skipAnimation) {
		hidden.clearAnimation();
		hidden.setVisibility(View.GONE);
		shown.setVisibility(View.VISIBLE);
		if (!skipAnimation) {
			// Unrolls downwards from the top edge.
			Animation unroll = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0);
			unroll.setDuration(ANIMATION_DURATION);
			shown.startAnimation(unroll);
		} else {
			shown.clearAnimation();
		}
	}
}
