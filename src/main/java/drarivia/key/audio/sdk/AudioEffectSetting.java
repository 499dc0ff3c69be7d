/*
 * Applies and reverts manufacturer-specific audio effect changes by testing Build.MANUFACTURER and
 * then Build.BRAND and calling the matching effect classes. set and restore use the same branch
 * tests in the same order, so on a given device restore calls the same classes that set called.
 * The static INVALID flag turns both into no-ops. Exceptions from the effect calls are caught and
 * dropped, so neither method reports a failure.
 */
package drarivia.key.audio.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import drarivia.key.audio.sdk.effect.HM1;
import drarivia.key.audio.sdk.effect.HTCOneX;
import drarivia.key.audio.sdk.effect.HuaWeiMT7;
import drarivia.key.audio.sdk.effect.HuaWeiP6;
import drarivia.key.audio.sdk.effect.Mi2;
import drarivia.key.audio.sdk.effect.Mi2A;
import drarivia.key.audio.sdk.effect.Mi3;
import drarivia.key.audio.sdk.log.L;

/**
 * 处理对手机音效的修改和复原
 * 
 */
public class AudioEffectSetting {
	
	// 为 true 时不修改也不复原音效
	public static boolean INVALID;

	/**
	 * 设置音效
	 * @param context 用作获取系统音频服务
	 */
	public static void set(Context context){
		// The flag is read on every call, so changing it between set and restore can leave a
		// change unreverted or revert nothing.
		if(INVALID){
			return;
		}
		// This lookup sits outside the try block, so a failure here is not swallowed.
		AudioManager am = (AudioManager) context .getSystemService(Context.AUDIO_SERVICE);
		// An exception from any effect call skips the rest of that branch and is ignored.
		try {

			// Only the first matching branch runs. The Xiaomi and Huawei tests ignore case, but
			// the HTC test is a case-sensitive substring test, and Coolpad is matched on BRAND
			// rather than MANUFACTURER.
			if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) { // 小米
				Mi2.set(context);
				Mi2A.set(am);
				Mi3.set();
				HM1.set(am);

			} else if (Build.MANUFACTURER.contains("HTC")) { // HTC
				HTCOneX.set(am);

			} else if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) { //华为
				HuaWeiP6.set(context);
				HuaWeiMT7.set(context);
			}else if (Build.BRAND.equalsIgnoreCase("Coolpad")) { //酷派
				Mi2.set(context);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Takes no context, unlike set, and relies only on the same device tests to choose what to
	 * revert.
	 */
	public static void restore() {
		if(INVALID){
			return ;
		}
		try {
			if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) { // 小米
				Mi2.restore();
				Mi2A.restore();
				Mi3.restore();
				HM1.restore();

			} else if (Build.MANUFACTURER.contains("HTC")) { // HTC
				HTCOneX.restore();

			} else if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) { // 华为
				HuaWeiP6.restore();
				HuaWeiMT7.restore();

			} else if (Build.BRAND.equalsIgnoreCase("Coolpad")) { // 酷派
				Mi2.restore();
			}
		} catch (Exception e) {
		}
	}

	private static void log(String msg){
		L.d( AudioEffectSetting.class.getSimpleName(),  msg);
	}
}
