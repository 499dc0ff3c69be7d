/*
 * Stand-in for the China UMS unified payment plugin's UnifyPayPlugin: no payment app is reached,
 * so every payment ends unpaid. The listener hears a cancel on the main looper after
 * sendPayRequest returns.
 */
package com.chinaums.pppay.unify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UnifyPayPlugin {

	/**
	 * The resultCode every payment answers with: "1000", the user cancelled. Main code never
	 * changes it; only test code may set another answer (e.g. "0000", paid).
	 */
	public static String resultCode = "1000";
	/**
	 * The resultInfo that goes with resultCode.
	 */
	public static String resultInfo = "用户取消支付";

	private static UnifyPayPlugin instance;

	private UnifyPayListener listener;

	public static synchronized UnifyPayPlugin getInstance(Context context) {
		if (instance == null) {
			instance = new UnifyPayPlugin();
		}
		return instance;
	}

	public void setListener(UnifyPayListener listener) {
		this.listener = listener;
	}

	public void sendPayRequest(UnifyPayRequest request) {
		final String code = resultCode;
		final String info = resultInfo;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onResult(code, info);
				}
			}
		});
	}
}
