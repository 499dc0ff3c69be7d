/*
 * Stand-in for the Alipay payment SDK's PayTask: no Alipay app or service is reached, so every
 * payment comes back unpaid, in the result map that payV2 returns.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	/**
	 * The resultStatus every payV2 answers with: "6001", the user cancelled. Main code never
	 * changes it; only test code may set another answer (e.g. "9000", paid).
	 */
	public static String resultStatus = "6001";
	/**
	 * The memo that goes with resultStatus.
	 */
	public static String memo = "用户中途取消";

	/**
	 * No Alipay page is shown, so the activity is not kept.
	 */
	public PayTask(Activity activity) {
	}

	/**
	 * Answers at once with the keys resultStatus, result and memo; result is empty because no
	 * payment was made.
	 */
	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", resultStatus);
		result.put("result", "");
		result.put("memo", memo);
		return result;
	}
}
