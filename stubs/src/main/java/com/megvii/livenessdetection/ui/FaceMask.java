/*
 * Stand-in for the liveness UI's FaceMask: a view laid over the camera preview that frames the
 * face of the last analysed frame.
 */
package com.megvii.livenessdetection.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.megvii.livenessdetection.DetectionFrame;

public class FaceMask extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF drawRect = new RectF();
	/**
	 * The face's place in the frame, each side from 0 to 1; null when no face is shown.
	 */
	private RectF facePos;
	private boolean frontal;

	public FaceMask(Context context) {
		this(context, null);
	}

	public FaceMask(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(Color.GREEN);
	}

	/**
	 * A front camera's picture is mirrored on screen, so the frame is mirrored too.
	 */
	public void setFrontal(boolean frontal) {
		this.frontal = frontal;
	}

	/**
	 * May be called off the main thread.
	 *
	 * @param frame the frame whose face to frame, or null to clear it
	 */
	public void setFaceInfo(DetectionFrame frame) {
		facePos = (frame == null || frame.getFaceInfo() == null) ? null : frame.getFacePos();
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF pos = facePos;
		if (pos == null) {
			return;
		}
		float left = frontal ? 1 - pos.right : pos.left;
		float right = frontal ? 1 - pos.left : pos.right;
		drawRect.set(left * getWidth(), pos.top * getHeight(), right * getWidth(), pos.bottom * getHeight());
		canvas.drawRect(drawRect, paint);
	}
}
