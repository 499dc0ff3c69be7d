/*
 * Stand-in for the liveness UI's ICamera: opens the front camera through android.hardware.Camera
 * and feeds its preview. Where there is no front camera (as on a host), openCamera answers null.
 */
package com.megvii.livenessdetection.ui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.IOException;

public class ICamera {
	public Camera mCamera;
	public int cameraId = -1;
	private int previewWidth;
	private int previewHeight;

	/**
	 * @return the opened front camera, or null when there is none or it cannot be opened
	 */
	public Camera openCamera(Activity activity) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		cameraId = -1;
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
				break;
			}
		}
		if (cameraId < 0) {
			return null;
		}
		try {
			mCamera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			// Thrown when the camera is in use or disabled.
			mCamera = null;
			return null;
		}
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		mCamera.setDisplayOrientation(getCameraAngle(activity));
		return mCamera;
	}

	/**
	 * The preview's size on a portrait screen: the full screen width, and the height that keeps the
	 * camera's (landscape) aspect ratio.
	 */
	public RelativeLayout.LayoutParams getLayoutParam() {
		int width = Screen.mWidth;
		int height = width * previewWidth / previewHeight;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		return params;
	}

	/**
	 * @return the clockwise rotation that shows the front camera's picture upright on the display
	 */
	public int getCameraAngle(Context context) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Surface.ROTATION_0 .. ROTATION_270 are 0 .. 3.
		int degrees = wm.getDefaultDisplay().getRotation() * 90;
		int angle = (info.orientation + degrees) % 360;
		// The front camera's picture is mirrored.
		return (360 - angle) % 360;
	}

	public void actionDetect(Camera.PreviewCallback callback) {
		if (mCamera != null) {
			mCamera.setPreviewCallback(callback);
		}
	}

	public void startPreview(SurfaceTexture surfaceTexture) {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewTexture(surfaceTexture);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void closeCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
