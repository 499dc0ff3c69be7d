/*
 * Classifies the device's connectivity as none, Wi-Fi, 2G, 3G or 4G. getNetType first pings a host
 * named in the app's string resources through isNetWorkAvailable. Only when that ping succeeds
 * does it inspect the active NetworkInfo and map its type and mobile subtype to one of the
 * constants, logging the result through NetworkLogUtil. The result is both returned and stored in
 * the static netType, which each call resets first.
 */
package com.dalretro.miyaobao.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.dalretro.miyaobao.R;

import java.io.IOException;

public class NetworkUtil {

	public static final int NETWORK_NONE = -1;// 无网络连接情况
	public static final int NETWORK_WIFI = 0;
	public static final int NETWORK_2G = 1;
	public static final int NETWORK_3G = 2;
	public static final int NETWORK_4G = 3;

	/**
	 * Last result of getNetType, shared by all callers; it holds NETWORK_NONE while a call is
	 * still running.
	 */
	public static int netType;
	    
	/**
	 * Blocks the calling thread while the ping runs, up to its 10-second deadline, before any type
	 * check is made.
	 */
	public static int getNetType(Context context, ConnectivityManager manager) {
		netType = NETWORK_NONE;
		if (isNetWorkAvailable(context.getString(R.string.ping_host))) {
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			// No active network, or a connection type other than Wi-Fi or mobile, leaves netType at NETWORK_NONE.
			if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				netType = NETWORK_WIFI;
				NetworkLogUtil.Log(context, "网络发生变化--当前网络为WIFI");
			} else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				int networkType = networkInfo.getSubtype();
				String mobileType = networkInfo.getSubtypeName();
				if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
					netType = NETWORK_4G;
					NetworkLogUtil.Log(context, "网络发生变化--当前网络为4G");

				} else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS
						|| networkType == TelephonyManager.NETWORK_TYPE_HSDPA
						|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
						|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
						|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_B
						|| networkType == TelephonyManager.NETWORK_TYPE_HSUPA
						|| networkType == TelephonyManager.NETWORK_TYPE_HSPA
						|| networkType == TelephonyManager.NETWORK_TYPE_EHRPD
						|| networkType == TelephonyManager.NETWORK_TYPE_HSPAP) {
					netType = NETWORK_3G;
					NetworkLogUtil.Log(context, "网络发生变化--当前网络为3G");
				} else if (networkType == TelephonyManager.NETWORK_TYPE_CDMA
						|| networkType == TelephonyManager.NETWORK_TYPE_GPRS
						|| networkType == TelephonyManager.NETWORK_TYPE_EDGE
						|| networkType == TelephonyManager.NETWORK_TYPE_1xRTT
						|| networkType == TelephonyManager.NETWORK_TYPE_IDEN) {
					netType = NETWORK_2G;
					NetworkLogUtil.Log(context, "网络发生变化--当前网络为2G");
				} else if (mobileType.equalsIgnoreCase("TD-SCDMA")
						|| mobileType.equalsIgnoreCase("WCDMA")
						|| mobileType.equalsIgnoreCase("CDMA2000")) {
					netType = NETWORK_3G;
				} else {
					netType = NETWORK_4G;
				}
			}
		} else {
			netType = NETWORK_NONE;
			NetworkLogUtil.Log(context, "网络发生变化--当前无网络");
		}
		return netType;
	}
	    
	private static boolean isNetWorkAvailable(String host) {
		try {
			// Sends one echo request (-c 1) and lets ping run for at most 10 seconds (-w 10).
			java.lang.Process p = Runtime.getRuntime().exec(
					"ping -c 1 -w 10 " + host);
			// Exit status 0 means a reply came back; a failure to start the process or an
			// interruption also reports the network as unavailable.
			int status = p.waitFor();
			if (status == 0) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
}
