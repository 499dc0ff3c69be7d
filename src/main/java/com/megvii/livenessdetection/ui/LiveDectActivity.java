/*
 * Runs a face liveness check on the camera preview. onResume opens the camera, and once the
 * preview surface exists, every preview frame goes to Detector, which reports back through
 * onFrameDetected, onDetectionSuccess and onDetectionFailed. AutoStartJudge checks each reported
 * frame for phone posture, face pose, light, size, blur and position, and after more than three
 * good frames in a row calls handleStart, which posts mTimeoutRunnable to load the action steps
 * and prompt the first one. Each success moves mCurStep forward until all steps are done, and the
 * pass or fail result goes back to the caller in a bundle under INITRET.
 */
package com.megvii.livenessdetection.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.megvii.livenessdetection.DetectionConfig;
import com.megvii.livenessdetection.DetectionFrame;
import com.megvii.livenessdetection.Detector;
import com.megvii.livenessdetection.bean.FaceInfo;
import com.megvii.livenessdetection.ui.util.ICamera;
import com.megvii.livenessdetection.ui.util.IDetection;
import com.megvii.livenessdetection.ui.util.IMediaPlayer;
import com.megvii.livenessdetection.ui.util.Screen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LiveDectActivity extends Activity implements Camera.PreviewCallback,
        Detector.DetectionListener, TextureView.SurfaceTextureListener {
    private RelativeLayout rootView;
    private IMediaPlayer mIMediaPlayer;
    private IDetection mIDetection;
    private FaceMask mFaceMask;
    private Camera mCamera;
    private ICamera mICamera;
    private TextureView camerapreview;
    private TextView promptText;
    private TextView timeOutText;
    private LinearLayout timeOutLinear;
	private LinearLayout headViewLinear;
    private ProgressBar mProgressBar;
	private Handler mainHandler;
    private boolean mDetectionSuccess = false;
    /**
     * Index into mIDetection.mDetectionSteps of the action being asked for; initDetectionSession
     * resets it to 0.
     */
    private int mCurStep = 0;
	private int cameraWidth;
	private int cameraHeight;
	/**
	 * Set in onResume from the preview layout size and read by AutoStartJudge to measure how far
	 * the face center is from the target point.
	 */
	private float cameraDiagonal;
	private int camCenterWidth;
	private int camCenterHeight;
	private AutoStartJudge mStartJudge;

    private Detector mDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Screen.initialize(this);
		// get() looks resources up by name at run time, so layout, view, anim and raw ids all go
		// through getIdentifier.
		setContentView(get("layout", "mgl_activity_main"));
        init();
        initData();
    }

    /**
     * 初始化控件
     */
    private void init() {
		mStartJudge = new AutoStartJudge();
		// Registers the accelerometer listener now so gravityY is being updated before frames
		// reach update(); release() in onDestroy unregisters it.
		mStartJudge.init(this);
        mainHandler = new Handler();
        mIMediaPlayer = new IMediaPlayer(this);
        rootView = findViewById(get("id", "activity_main_rootRel"));
        mIDetection = new IDetection(this, rootView);
        mFaceMask = findViewById(get("id", "facemask"));
        mICamera = new ICamera();
        camerapreview = findViewById(get("id", "main_textureview"));
        camerapreview.setSurfaceTextureListener(this);
        mProgressBar = findViewById(get("id", "main_progressbar"));
        mProgressBar.setVisibility(View.INVISIBLE);
        headViewLinear = findViewById(get("id", "main_bottom_tips_head"));
        headViewLinear.setVisibility(View.VISIBLE);
        promptText = findViewById(get("id", "main_layout_promptText"));
        timeOutLinear = findViewById(get("id", "detection_step_timeoutLinear"));
        timeOutText = findViewById(get("id", "detection_step_timeout"));
        mIDetection.viewsInit();
        mIDetection.animationInit();
    }

    private void initData() {
        // The detector stays in AIMLESS mode until initDetectionSession switches it to the first
        // real step.
        DetectionConfig config = new DetectionConfig.Builder().build();
        mDetector = new Detector(config);
        boolean init = mDetector.init(this, readModel(this), "zczMPgAAoEEAAHBCCtejPY/CdT0zM7M+zczMPgAAoEEAAHBCKVyPPY/CdT0zM7M+");
        mDetector.changeDetectionType(Detector.DetectionType.AIMLESS);
        // If init fails, the dialog's only button finishes the activity.
        if (!init) {
            showDialog("检测器初始化失败");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * 显示错误信息弹框
     *
     * @param message
     */
    private void showDialog(String message) {
        // Not cancelable, so the only way out is the button, which calls finish().
        new AlertDialog.Builder(this)
                .setTitle(message)
                .setNegativeButton("确认",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setCancelable(false).create().show();
    }

	private boolean isHandleStart;
	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on each resume so that handleStart can run again for the new camera session.
		isHandleStart=false;
		mCamera = mICamera.openCamera(this);
		if (mCamera != null) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(mICamera.cameraId, info);
			mFaceMask.setFrontal(info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT);
			RelativeLayout.LayoutParams layoutParam = mICamera.getLayoutParam();
			cameraWidth = layoutParam.width;
			cameraHeight = layoutParam.height;
			
			// Truncated to a whole number before it is stored as a float; for example, 720 x 960
			// gives sqrt(518400 + 921600) = 1200.
			cameraDiagonal = (int) Math.sqrt(Math.pow(cameraWidth,2)+Math.pow(cameraHeight,2));
			camCenterWidth = layoutParam.width/2;
			// The target point is the layout center moved 20 px up, since y grows downward.
			camCenterHeight = layoutParam.height/2 - 20;
			
			camerapreview.setLayoutParams(layoutParam);
			mFaceMask.setLayoutParams(layoutParam);
			mIDetection.mCurShowIndex = -1;
		} else {
			// If the camera can't be opened, this dialog ends the activity and no session ever
			// starts.
			showDialog("打开前置摄像头失败");
		}
	}
	
	private void handleStart(){
		// Guards against later calls that would restart the animations and post mTimeoutRunnable a
		// second time.
		if(isHandleStart){
			return;
		}
		isHandleStart=true;
		Animation setIn = AnimationUtils.loadAnimation(this,get("anim", "rightin"));
		Animation setOut = AnimationUtils.loadAnimation(this,get("anim", "leftout"));
		// The header tips slide out while the first animated view slides in, and the countdown row
		// appears only when the slide-out ends.
		headViewLinear.startAnimation(setOut);
		mIDetection.mAnimViews[0].setVisibility(View.VISIBLE);
		mIDetection.mAnimViews[0].startAnimation(setIn);
		
		setOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				timeOutLinear.setVisibility(View.VISIBLE);
			}
		});
		// Despite its name, mTimeoutRunnable starts the detection session; posting it runs it on
		// the main thread after the current callback returns.
		mainHandler.post(mTimeoutRunnable);
	}

    private void initDetectionSession() {
        // Returns with no steps loaded when the camera is not open.
        if (mICamera.mCamera == null) {
            return;
        }
        mProgressBar.setVisibility(View.INVISIBLE);
        // The step list comes from the "detection_type" extra, which the cast requires to be a
        // String[].
        mIDetection.detectionTypeInit((String[]) getIntent().getSerializableExtra("detection_type"));

        mCurStep = 0;
        // Resetting first drops any progress from an earlier session before the first step's type
        // is set.
        mDetector.reset();
        mDetector.changeDetectionType(mIDetection.mDetectionSteps.get(0));
    }

    // 初始化检测会话并开始第一个动作
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            initDetectionSession();
            if (mIDetection.mDetectionSteps != null)
                changeType(mIDetection.mDetectionSteps.get(0), 10);
        }
    };

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The rotation passed is 360 minus ICamera's angle; for example, an angle of 90 gives 270.
        mDetector.doDetection(bytes, size.width, size.height, 360 - mICamera.getCameraAngle(this));
    }

    @Override
    public Detector.DetectionType onDetectionSuccess(DetectionFrame validFrame) {
        mIMediaPlayer.reset();
        // The overlay is cleared so the old face box doesn't stay on screen while the next action
        // starts.
        mCurStep += 1;
        mFaceMask.setFaceInfo(null);
        // Done once the counter reaches the step count; with 3 steps, the third success makes
        // mCurStep 3.
        if (mCurStep >= mIDetection.mDetectionSteps.size()) {
            mProgressBar.setVisibility(View.VISIBLE);
            mDetectionSuccess = true;
            // The result is sent only after the success sound finishes, and the progress bar stays
            // visible while it plays.
            mIMediaPlayer.doPlay(get("raw", "success"),
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Rect rect = new Rect();
                            // Crops the first stored valid frame at 300 and fills rect with the
                            // face bounds, which are sent back as "left, top, right, bottom".
                            byte[] data = mDetector.getValidFrame().get(0).getCroppedFaceImageData(300, rect);
                            String rectStr = rect.left + ", " + rect.top + ", " + rect.right + ", " + rect.bottom;
                            handleResult(true, RESULT_OK, "000", data, rectStr);
                        }
                    });
        } else {
			changeType(mIDetection.mDetectionSteps.get(mCurStep), 10);
        }
        // The value returned tells the detector which action to look for next, or DONE after the
        // last step.
        return mCurStep >= mIDetection.mDetectionSteps.size() ? Detector.DetectionType.DONE : mIDetection.mDetectionSteps.get(mCurStep);
    }

    @Override
    public void onDetectionFailed(Detector.DetectionFailedType type) {
        // A blended action only resets the current action; every other failure type ends the check
        // at once.
        if (type == Detector.DetectionFailedType.ACTIONBLEND) {
            mDetector.resetAction();
        } else {
            handleResult(false, RESULT_OK, getFailReason(type), null, null);
        }
    }

    /**
     * TIMEOUT maps to "008", the other listed types map to "007", and any type not listed gives an
     * empty string.
     */
    private String getFailReason(Detector.DetectionFailedType type) {
        String reason = "";
        switch (type) {
            case ACTIONBLEND:
                reason = "007";
                break;
            case TIMEOUT:
                reason = "008";
                break;
            case NOTVIDEO:
                reason = "007";
                break;
            case FACENOTCONTINUOUS:
                reason = "007";
                break;
            case TOOMANYFACELOST:
                reason = "007";
                break;
            case FACELOSTNOTCONTINUOUS:
                reason = "007";
                break;

            default:

                break;
        }
        return reason;
    }

    @Override
    public void onFrameDetected(long remainingTime, DetectionFrame validFrame) {
		// Each frame first feeds the start gate, then the countdown text, then the face overlay.
		mStartJudge.update(validFrame);
        handleNotPass(remainingTime);
        mFaceMask.setFaceInfo(validFrame);
    }

    /**
     * 返回数据
     *  @param check_pass  是否是活体
     * @param resultCode  结果码
     * @param nopass_reason 不通过原因
     * @param picData 图片数据
     * @param rectStr 人脸框
     */
    private void handleResult(boolean check_pass, int resultCode, String nopass_reason, byte[] picData, String rectStr) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The bundle is put in the intent before it is filled, and the later bundle writes are
        // what the caller reads under INITRET.
        intent.putExtra(INITRET, bundle);
        bundle.putBoolean(CHECKPASS, check_pass);
        bundle.putString(CHECKNOPASSREASON, nopass_reason);
        // The picture and face rectangle are added only on a pass.
        if (check_pass) {
            bundle.putByteArray(PICRESULT, picData);
            bundle.putString(FACERECTFORRESULTPIC, rectStr);
        }
        setResult(resultCode, intent);
        finish();
    }

    /**
     * @param type 检测动作
     * @param checkRemainTime 倒计时
     */
    public void changeType(Detector.DetectionType type, long checkRemainTime) {
        // Besides updating IDetection, this clears the face overlay and plays the prompt sound for
        // the new action.
        mIDetection.changeType(type, checkRemainTime);
        mFaceMask.setFaceInfo(null);
        mIMediaPlayer.doPlay(mIMediaPlayer.getSoundRes(type));
    }

    /**
     * 倒计时
     *
     * @param remainingTime
     */
    public void handleNotPass(final long remainingTime) {
        // remainingTime is in milliseconds and is shown as whole seconds; for example, 9800 shows
        // "9". The update is posted through mainHandler, which init created on the main thread.
        if (remainingTime > 0) {
        	mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    timeOutText.setText("" + remainingTime / 1000);
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
    }

    /**
     * Lets doPreview skip starting the preview when no surface texture exists.
     */
    private boolean mHasSurface = false;

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface,
                                          int width, int height) {
        mHasSurface = true;
        // The preview starts before the detector listener is set and actionDetect is called.
        doPreview();
        mDetector.setDetectionListener(this);
        mICamera.actionDetect(this);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mHasSurface = false;
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private void doPreview() {
        if (!mHasSurface)
            return;
        mICamera.startPreview(camerapreview.getSurfaceTexture());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes a pending mTimeoutRunnable and any queued countdown updates so none run after
        // the camera closes.
        mainHandler.removeCallbacksAndMessages(null);
        mICamera.closeCamera();
        mCamera = null;
        mIMediaPlayer.close();
        // 当未完成而退出，手动返回fail
        if (!mDetectionSuccess) {
			// Both branches finish, so a paused session never continues on resume.
			handleResult(false, RESULT_OK, "007", null, null);
        } else {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDetector != null) {
            mDetector.release();
        }
        mStartJudge.release();
        mIDetection.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key is consumed, so back can't close the screen during a check.
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static void startMainActivity(Context context) {
        context.startActivity(new Intent(context, LiveDectActivity.class));
    }



    /**
     * Reads the "model" asset in 1 KB chunks. On an IOException it returns whatever bytes were
     * read so far, possibly none, and initData passes that to Detector.init.
     */
    public static byte[] readModel(Context context) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[1024];
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("model");
            while ((nRead = inputStream.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return buffer.toByteArray();
    }

	/**
	 * Decides when the face is good enough to begin: each check fails with its own prompt, and
	 * only an unbroken run of passing frames calls handleStart.
	 */
	class AutoStartJudge implements SensorEventListener {
		private int mCountContinuousValidFrame = 0;
		private int mFailFrame = 0;

		private boolean mWaitSuccess = false;
		private SensorManager mSensorManager;
		private Sensor mSensor;
		private float gravityY;


		public void update(DetectionFrame validFrame) {
			// Once the session has started, every later frame is ignored here.
			if (mWaitSuccess)
				return;
			RectF faceRect = null;
			FaceInfo faceInfo = validFrame.getFaceInfo();
			float centerDistance = 0;
			if (faceInfo != null) {
				faceRect = validFrame.getFacePos();
				// The face position is normalized and mirrored before it is scaled to layout
				// pixels; for example, centerX 0.4 with width 720 gives 432.
				float pointX = (1-faceRect.centerX())*cameraWidth;
				float pointY = (1-faceRect.centerY())*cameraHeight;
				centerDistance = (float) Math.sqrt(Math.abs(Math.pow(pointX - camCenterWidth,2)) + Math.abs(Math.pow(pointY - camCenterHeight,2)));
			}

			String promptVar = "";
			int failMode = 0;
			// The checks are tried in order and the first one that fails sets the mode. gravityY
			// is the y-axis acceleration, close to 9.8 m/s² when the phone is held upright.
			if (gravityY < 9) {
				failMode = 1;
				promptVar = "请竖直握紧手机";//Hold the phone straight up
			} else if (faceInfo == null) {
				failMode = 2;
				promptVar = "请让我看到您的正脸";//show your facial
			} else if (Math.abs(faceInfo.yaw) > 0.17 || Math.abs(faceInfo.pitch) > 0.17) {
				failMode = 3;
				promptVar = "请让我看到您的正脸";//show your facial
			} else if (faceInfo.integrity < 0.99) {
				failMode = 4;
				promptVar = "请让我看到您的正脸";//show your facial
			} else if (faceInfo.brightness < 60) {
				failMode = 5;
				promptVar = "请让光线再亮点";//Light again
			} else if (faceInfo.brightness > 230) {
				failMode = 6;
				promptVar = "请让光线再暗点";//Dark again
			} else if (faceInfo.faceSize.width() < 150) {
				failMode = 7;
				promptVar = "请再靠近一些";//Closer again
			} else if (faceInfo.motionBlur > 0.2 || faceInfo.gaussianBlur > 0.15) {
				failMode = 8;
				promptVar = "请避免侧光和背光";//Avoiding side light and backlight
			} else if (cameraDiagonal / centerDistance < 7) {
				failMode = 9;
				promptVar = "请保持脸在人脸框中";//Please keep your face in the face box
			}
			if (failMode == 0) {
				mFailFrame = 0;
				// A passing frame clears the prompt at once.
				promptText.setText(promptVar);
				mCountContinuousValidFrame++;
				// The fourth good frame in a row starts the session and stops further checks.
				if (mCountContinuousValidFrame > 3) {
					handleStart();
					mWaitSuccess = true;
					mCountContinuousValidFrame = 0;
				}
			} else {
				mCountContinuousValidFrame = 0;
				mFailFrame++;
				// A failure prompt is shown only after more than 10 failing frames in a row.
				if (mFailFrame > 10) {
					promptText.setText(promptVar);
				}
			}
		}

		public void init(Context context) {
			mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// Without an accelerometer, gravityY stays 0, so update() keeps reporting failMode 1.
			if (mSensor != null) {
				mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}


		@Override
		public void onSensorChanged(SensorEvent event) {
			// values[1] is the acceleration along the device's y axis in m/s².
			gravityY = event.values[1];
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		public void release() {
			if (mSensor != null) {
				mSensorManager.unregisterListener(this);
			}
		}
	}

    // ==================================================
    public static final String INITRET = "result";
    public final static String CHECKPASS = "check_pass";
    public final static String CHECKNOPASSREASON = "check_nopass_reason";
    public final static String PICRESULT = "pic_result";
    public final static String FACERECTFORRESULTPIC = "face_rect_for_result_pic";

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the app package.
     */
    int get(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    public static String getProduct() {
        return "2";
    }

    public static String getVersion() {
        return "3381";
    }
}
