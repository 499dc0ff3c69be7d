/*
 * Records certificate business logs. handleCertAppLogs either posts an entry to the CA server
 * through sendCertAppLogs or stores it locally through saveCertAppLogs, depending on app.hasNet.
 * Both paths take the serial number from app.cert, so a current certificate must be set.
 */
package com.dalretro.miyaobao.util;

import android.app.Activity;

import com.dalretro.miyaobao.AppConfig;
import com.dalretro.miyaobao.certutil.HttpUtil;
import com.dalretro.miyaobao.data.BusinessLog;
import com.dalretro.miyaobao.ui.DlgWait;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class ScanUtil {
	/**
	 * Validates a string as a URL by parsing it, and returns its string form; it returns null when
	 * the string is malformed, for example when it has no protocol.
	 */
	public static String getUrl(String re) {
		try {

			URL myURL = new URL(re);
			return myURL.toString();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 记录证书应用业务日志
	public static void handleCertAppLogs(Activity mActivity,final AppConfig app, final String systemFlag,
			final String operationName, final String busDes,
			final String optType) {
		// With hasNet the log is posted behind a wait dialog; when the post fails, and without
		// hasNet, the log is stored locally with isUp "0".
		if (app.hasNet) {
			DlgWait dw = new DlgWait();
			dw.showWait(mActivity, "", new DlgWait.WaitDo() {
				@Override
				public void waitDo() {
					try {
						sendCertAppLogs(app,systemFlag, operationName,
								busDes, optType);
					} catch (Exception e) {
						// Any failure of the post, not only a network error, falls back to the
						// local store, so the entry is kept.
						saveCertAppLogs(mActivity, app, systemFlag, operationName, busDes, optType);
					}
				}
			});
		} else {
			saveCertAppLogs(mActivity, app,systemFlag, operationName, busDes,
					optType);
		}
	}

	// 有网络时直接发送日志
	public static void sendCertAppLogs(AppConfig app,String systemFlag,
			String operationName, String busDes, String optType)
			throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		// caPath is used as a plain prefix, so it must end with a path separator.
		String url = app.caPath + "saveCertappLogs";
		map.put("certSn", app.cert.getSerialNum());
		map.put("systemFlag", systemFlag);
		map.put("operationName", operationName);
		map.put("busDes", busDes);
		map.put("optType", optType);
		// Exceptions from the post propagate to the caller unchanged.
		new HttpUtil().post(url, map);
	}

	// 无网络时保存日志至数据库
	public static void saveCertAppLogs(Activity mActivity, AppConfig app,
			String systemFlag, String operationName, String busDes,
			String optType) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
		Date now = new Date(System.currentTimeMillis());
		String time = df.format(now);
		BusinessLog businessLog = new BusinessLog();
		// A random UUID with its hyphens removed, giving a 32-character hex id.
		businessLog.setId(UUID.randomUUID().toString().replaceAll("-", ""));
		businessLog.setCertSn(app.cert.getSerialNum());
		businessLog.setSystemFlag(systemFlag);
		businessLog.setOperatationName(operationName);
		businessLog.setBusDes(busDes);
		businessLog.setOptType(optType);
		businessLog.setOptTime(time);
		businessLog.setIsUp("0");
		app.saveBusinessLog(mActivity, businessLog);
	}
}
