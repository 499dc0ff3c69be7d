/*
 * Stand-in for the UnionPay payment plugin's UPPayAssistEx: no payment plugin is reached, so every
 * payment ends unpaid. The plugin's answer, an Intent with the "pay_result" extra, goes to the
 * calling activity's onActivityResult, posted on the main looper after startPay returns.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UPPayAssistEx {

	/**
	 * The "pay_result" every payment answers with: "cancel". Main code never changes it; only
	 * test code may set another answer ("success" or "fail").
	 */
	public static String payResult = "cancel";

	/**
	 * Request code the answer is delivered with.
	 */
	private static final int REQUEST_CODE = 10;

	/**
	 * @param context the activity that receives the answer in onActivityResult
	 * @return 0, the payment was started
	 */
	public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
		final Activity activity = (Activity) context;
		final Intent data = new Intent();
		data.putExtra("pay_result", payResult);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				deliver(activity, data);
			}
		});
		return 0;
	}

	/**
	 * onActivityResult is protected in Activity, so it is called through reflection; the call
	 * still lands in the activity's own override.
	 */
	private static void deliver(Activity activity, Intent data) {
		try {
			Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
					int.class, int.class, Intent.class);
			onActivityResult.setAccessible(true);
			onActivityResult.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, data);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
