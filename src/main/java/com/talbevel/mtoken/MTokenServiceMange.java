/*
 * Starts and stops KernelManageService and checks whether it is running by comparing class names
 * in the system's list of running services. startSrv asks for the start, blocks the calling thread
 * for one second, and then runs isRunSrv only for its log line, discarding the boolean and logging
 * any error.
 */
package com.talbevel.mtoken;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import cn.com.talvevo.mctk.log.config.MLog;

import com.talbevel.mtoken.interfaces.kernel.service.KernelManageService;
import com.talbevel.security.plugin.util.LogUtil;

import java.util.List;

public class MTokenServiceMange {

	public Context  mcontext;
	private String serviceName = "com.talbevel.mtoken.interfaces.kernel.service.KernelManageService" ;
	public MTokenServiceMange(Context context){
		this.mcontext=context;
		MLog.e("MTokenService", "MTokenServiceMange--->mcontext:"+mcontext);
		LogUtil.setDebug(true);
	}
	public void startSrv(){
		mcontext.startService(new Intent(mcontext,
				KernelManageService.class));
		try {
			MLog.e("MTokenService", "start 1s");
			// Blocks the caller for one second so the service has time to appear before the check.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			MLog.e("MTokenService", "startSrv", e);
		}
		try {
			isRunSrv();
		} catch (Throwable ex) {
			MLog.e("MTokenService", "isRunSrv", ex);
		}
	}
	public void stopSrv(){
		mcontext.stopService(new Intent(mcontext,
				KernelManageService.class));
	}
	
	
	public boolean isRunSrv() {
		ActivityManager am = (ActivityManager) mcontext.getSystemService(Context.ACTIVITY_SERVICE);
		// Passing Integer.MAX_VALUE asks for every running service the system will report.
		List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {			
			if (serviceName.equals(runningServiceInfo.service.getClassName())){
				MLog.e("MTokenService", "serviceName:"+serviceName+" is running.....");
				return true;
			}
		}
		MLog.e("MTokenService", "serviceName:"+serviceName+" is'not runing.....");
		return false;
	}

	
}
