/*
 * Stand-in for the liveness engine's Detector. The engine and its native library are not here:
 * init answers false, frames are not analysed and the listener is never called.
 */
package com.megvii.livenessdetection;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Detector {

	/**
	 * The action the engine checks for. AIMLESS watches for a face without an action; DONE follows
	 * the last step.
	 */
	public enum DetectionType {
		AIMLESS, BLINK, POS_PITCH, DONE
	}

	public enum DetectionFailedType {
		ACTIONBLEND, TIMEOUT, NOTVIDEO, FACENOTCONTINUOUS, TOOMANYFACELOST, FACELOSTNOTCONTINUOUS
	}

	public interface DetectionListener {

		/**
		 * @return the action to check next, or DONE
		 */
		DetectionType onDetectionSuccess(DetectionFrame validFrame);

		void onDetectionFailed(DetectionFailedType type);

		void onFrameDetected(long remainingTime, DetectionFrame validFrame);
	}

	public Detector(DetectionConfig config) {
	}

	/**
	 * @return false: there is no engine to load the model into
	 */
	public boolean init(Context context, byte[] model, String key) {
		return false;
	}

	/*
	 * Without an engine there is no action, session or listener to keep, so these do nothing.
	 */

	public void changeDetectionType(DetectionType type) {
	}

	public void reset() {
	}

	public void resetAction() {
	}

	public void setDetectionListener(DetectionListener listener) {
	}

	public void release() {
	}

	/**
	 * @return false: no engine analyses the frame
	 */
	public boolean doDetection(byte[] nv21, int width, int height, int rotation) {
		return false;
	}

	/**
	 * @return the frames kept from passed actions: none without an engine
	 */
	public List<DetectionFrame> getValidFrame() {
		return new ArrayList<DetectionFrame>();
	}
}
