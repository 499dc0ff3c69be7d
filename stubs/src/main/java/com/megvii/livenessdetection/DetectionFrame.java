/*
 * Stand-in for the liveness engine's DetectionFrame: one analysed camera frame. Only the engine
 * makes frames, and it is not here, so none is ever made.
 */
package com.megvii.livenessdetection;

import android.graphics.Rect;
import android.graphics.RectF;

import com.megvii.livenessdetection.bean.FaceInfo;

public abstract class DetectionFrame {

	/**
	 * @return the face cut from the frame as JPEG, at most size pixels a side; faceRect gets its
	 *         place in the frame
	 */
	public abstract byte[] getCroppedFaceImageData(int size, Rect faceRect);

	/**
	 * @return the face found in the frame, or null when there is none
	 */
	public abstract FaceInfo getFaceInfo();

	/**
	 * @return the face's place in the frame, each side from 0 to 1
	 */
	public abstract RectF getFacePos();
}
