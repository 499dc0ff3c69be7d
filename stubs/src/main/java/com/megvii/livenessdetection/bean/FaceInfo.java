/*
 * Stand-in for the liveness engine's FaceInfo: the measures of the face in a frame.
 */
package com.megvii.livenessdetection.bean;

import android.graphics.Rect;

public class FaceInfo {
	public float yaw;
	public float pitch;
	public float integrity;
	public float brightness;
	public float motionBlur;
	public float gaussianBlur;
	public Rect faceSize;
}
