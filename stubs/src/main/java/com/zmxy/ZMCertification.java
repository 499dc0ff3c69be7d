/*
 * Stand-in for the Zhima identity SDK's ZMCertification: there is no face certification service,
 * so every certification finishes not passed. The listener hears it on the main looper, whatever
 * thread startCertification was called from.
 */
package com.zmxy;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class ZMCertification {

	/**
	 * The error code a not-passed certification reports.
	 */
	private static final int ERROR_NOT_PASSED = 1;

	private static ZMCertification instance;

	private ZMCertificationListener listener;

	public static synchronized ZMCertification getInstance() {
		if (instance == null) {
			instance = new ZMCertification();
		}
		return instance;
	}

	public void setZMCertificationListener(ZMCertificationListener listener) {
		this.listener = listener;
	}

	public void startCertification(Activity activity, String bizNo, String merchantId, Map<String, String> ext) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onFinish(false, false, ERROR_NOT_PASSED);
				}
			}
		});
	}
}
