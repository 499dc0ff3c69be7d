/*
 * Camera access is serialized on this object. openDriver opens or reuses the camera, binds the
 * surface, sets the preview size and focus, and records the size that results. startPreview and
 * stopPreview track whether frames flow. requestPreviewFrame arms the shared one-shot callback,
 * which posts a single frame to the caller's handler and then disarms itself. closeDriver stops
 * the preview, which disarms the callback, before releasing the camera.
 */
package com.dalretro.miyaobao.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * 相机管理: opens the back camera, sizes its preview, and hands single preview frames to the
 * decoder. The preview is shown in portrait (display orientation 90); the frames stay in the
 * sensor's landscape layout, so getCameraResolution() is landscape (x &gt; y) and callers swap
 * x and y for portrait.
 */
public class CameraManager {
    private static final String TAG = CameraManager.class.getSimpleName();

    private final Context context;
    /**
     * One instance serves every request and holds the handler and message code of the latest one.
     */
    private final OneShotPreviewCallback previewCallback = new OneShotPreviewCallback();
    private Camera camera;
    private Point cameraResolution;
    /**
     * Makes repeated startPreview and stopPreview calls no-ops, and gates requestPreviewFrame.
     */
    private boolean previewing;

    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * 打开相机驱动并设置预览参数
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // Calling again while a camera is open reuses it and only re-applies the surface and
        // parameters.
        Camera theCamera = camera;
        if (theCamera == null) {
            // Camera.open() with no argument opens the first back-facing camera and returns null
            // when there is none.
            theCamera = Camera.open();
            if (theCamera == null) {
                throw new IOException("No back camera");
            }
            camera = theCamera;
        }
        theCamera.setPreviewDisplay(holder);

        Camera.Parameters parameters = theCamera.getParameters();
        Camera.Size best = findBestPreviewSize(parameters);
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        theCamera.setParameters(parameters);
        // This rotates only the on-screen preview; frame data keep the sensor layout.
        theCamera.setDisplayOrientation(90);

        // The size is read back after setParameters, so the recorded size is the one the camera
        // uses even when no preferred size was found.
        Camera.Size size = theCamera.getParameters().getPreviewSize();
        cameraResolution = new Point(size.width, size.height);
        Log.i(TAG, "Camera resolution: " + cameraResolution);
    }

    /**
     * The supported preview size nearest to the screen held in landscape.
     */
    private Camera.Size findBestPreviewSize(Camera.Parameters parameters) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
        int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Sizes are listed in landscape, so width is compared with the screen's long side. On
            // a 1080x1920 screen, 1920x1080 scores 0 and 1280x720 scores 640 + 360 = 1000. On
            // ties, the first listed size wins.
            int diff = Math.abs(size.width - screenLong) + Math.abs(size.height - screenShort);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * 关闭相机驱动
     */
    public synchronized void closeDriver() {
        if (camera != null) {
            // The preview is stopped and its callback disarmed before release.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            // Drops a pending frame request, so a frame arriving after the stop is not posted.
            previewCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    /**
     * Sends the next preview frame to handler as a message with the given what: obj is the
     * NV21 frame, arg1/arg2 its width and height.
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            // Each call yields at most one frame; the caller must request again for the next one.
            previewCallback.setHandler(handler, message);
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Preview size of the camera, in the sensor's landscape orientation.
     */
    public Point getCameraResolution() {
        return cameraResolution;
    }

    private class OneShotPreviewCallback implements Camera.PreviewCallback {
        private Handler previewHandler;
        private int previewMessage;

        synchronized void setHandler(Handler handler, int message) {
            previewHandler = handler;
            previewMessage = message;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Point resolution = cameraResolution;
            Handler handler;
            int message;
            // Taking and clearing the handler together ensures that one request produces one
            // message.
            synchronized (this) {
                handler = previewHandler;
                message = previewMessage;
                previewHandler = null;
            }
            if (handler != null && resolution != null) {
                handler.obtainMessage(message, resolution.x, resolution.y, data).sendToTarget();
            }
        }
    }
}
