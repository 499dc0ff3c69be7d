/*
 * Stand-in for the WeChat open SDK's WXAPIFactory: no WeChat app is reached, so every payment
 * ends unpaid. The answer takes the place of the one the app's WeChat pay callback would hand on:
 * Message(what = 2, obj = Integer errCode) to AppConfig.getHandler(), posted on the main looper
 * after sendReq returns (the app sets that handler only after sendReq).
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalretro.miyaobao.AppConfig;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {

	/**
	 * The errCode every payment answers with: -2, the user cancelled. Main code never changes it;
	 * only test code may set another answer (0 paid, -1 failed).
	 */
	public static int errCode = -2;

	/**
	 * what of the answer message, the app's WeChat pay flag.
	 */
	private static final int PAY_RESULT_WHAT = 2;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInApi((AppConfig) context.getApplicationContext());
	}

	private static class StandInApi implements IWXAPI {
		private final AppConfig app;

		StandInApi(AppConfig app) {
			this.app = app;
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			final int answer = errCode;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Handler handler = app.getHandler();
					if (handler != null) {
						handler.sendMessage(Message.obtain(handler, PAY_RESULT_WHAT, Integer.valueOf(answer)));
					}
				}
			});
			return true;
		}
	}
}
